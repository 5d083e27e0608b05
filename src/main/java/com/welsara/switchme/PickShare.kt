/*
 * Copies the picked document into the view cache off the main thread, then passes that single
 * local file to Sharing.share.
 */
package com.welsara.switchme

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.Sharing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickShare(ctx: Context, appCtx: Context, uri: Uri) {
    // A failure in either the copy or the share only shows a short toast.
    try {
        val file = withContext(Dispatchers.IO) {
            FileUtils.copyToViewCache(appCtx, uri, FileUtils.nameWithExt(appCtx, uri))
        }
        Sharing.share(ctx, listOf(file))
    } catch (_: Exception) {
        Toast.makeText(ctx, "Partage impossible", Toast.LENGTH_SHORT).show()
    }
}
