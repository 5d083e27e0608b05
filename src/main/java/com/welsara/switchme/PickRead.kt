/*
 * Copies the chosen document into the view cache on the IO dispatcher, then hands the local copy
 * over through viewing.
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

suspend fun pickRead(
    ctx: Context,
    appCtx: Context,
    uri: Uri,
    viewing: MutableState<File?>
) {
    try {
        val file = withContext(Dispatchers.IO) {
            // The copy keeps the source's name with its extension. A failure shows a short toast
            // and leaves viewing unchanged.
            FileUtils.copyToViewCache(appCtx, uri, FileUtils.nameWithExt(appCtx, uri))
        }
        viewing.value = file
    } catch (_: Exception) {
        Toast.makeText(ctx, "Impossible d'ouvrir ce fichier", Toast.LENGTH_SHORT).show()
    }
}
