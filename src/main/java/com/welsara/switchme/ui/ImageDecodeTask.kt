package com.welsara.switchme.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Decodes the image at [file]'s path into a [Bitmap], or `null` on failure.
 * The image is downsampled by powers of two until both sides fit in 2200 px.
 */
class ImageDecodeTask(private val file: File) {
    suspend operator fun invoke(): Bitmap? = runCatching {
        val max = 2200
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass reads the size without decoding pixels.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // A 5000x3000 image stops at sample 4 and decodes to about 1250x750.
        while (bounds.outWidth / sample > max || bounds.outHeight / sample > max) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeFile(file.absolutePath, opts)
    }.getOrNull()
}
