/*
 * Copies the picked PDF into the view cache on the IO dispatcher, then publishes the copy through
 * signing.
 */
package com.welsara.switchme

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.welsara.switchme.data.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickSign(
    ctx: Context,
    appCtx: Context,
    uri: Uri,
    signing: MutableState<File?>
) {
    try {
        val file = withContext(Dispatchers.IO) {
            FileUtils.copyToViewCache(appCtx, uri, FileUtils.nameWithExt(appCtx, uri))
        }
        // Signing is set only after the copy succeeds. Any exception shows a toast and keeps the
        // previous value.
        signing.value = file
    } catch (_: Exception) {
        Toast.makeText(ctx, "Impossible d'ouvrir ce PDF", Toast.LENGTH_SHORT).show()
    }
}
