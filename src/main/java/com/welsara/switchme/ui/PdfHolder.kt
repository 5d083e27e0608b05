package com.welsara.switchme.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** PdfRenderer'ı bir kez açık tutar; render eşzamanlılığını aynı anda tek sayfayla sınırlar. */
class PdfHolder(file: File) {
    private val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val renderer = try { PdfRenderer(pfd) } catch (e: Throwable) { pfd.close(); throw e }
    private val mutex = Mutex()
    @Volatile private var closed = false
    val pageCount: Int = renderer.pageCount

    /** Sayfayı [widthPx] genişliğinde render eder; kapatılmışsa ya da hata olursa null döner (çökmez). */
    suspend fun render(index: Int, widthPx: Int): Bitmap? = mutex.withLock {
        if (closed) return@withLock null
        try {
            renderer.openPage(index).use { page ->
                val h = (widthPx.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888)
                // A new bitmap is transparent, so fill it white for areas the page does not paint.
                bmp.eraseColor(Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp
            }
        } catch (_: Throwable) {
            null
        }
    }

    /** Renderer'ı ve FD'yi bir kez serbest bırakır; kapatma hataları yutulur. */
    suspend fun close() = mutex.withLock {
        if (closed) return@withLock
        // Set under the lock, so no render is running while the renderer closes and later calls
        // return null.
        closed = true
        try {
            renderer.close()
            pfd.close()
        } catch (_: Exception) {}
    }
}
