/*
 * Turns a shared content URI into a cached local file for viewing. When the display name has no
 * extension, it first appends one guessed from the resolver's MIME type.
 */
package com.welsara.switchme

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import com.welsara.switchme.data.FileUtils
import java.io.File

/**
 * Adds extension to file if missing and returns cached copy for viewing
 */
fun resolveSharedFile(appCtx: Context, uri: Uri): File {
    var display = FileUtils.displayName(appCtx, uri)
    if (FileUtils.ext(display).isEmpty()) {
        val mimeType = appCtx.contentResolver.getType(uri)
        // Null when the MIME type is unknown or missing, and the name is then left as it is. For
        // example, image/png gives png, so scan becomes scan.png.
        val guessedExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        if (guessedExt != null) {
            display = display + "." + guessedExt
        }
    }
    return FileUtils.copyToViewCache(appCtx, uri, display)
}
