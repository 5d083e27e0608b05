/*
 * Rebuilds a PDF on the IO dispatcher by rendering each page to a bitmap, drawing only that page's
 * annotations over it, and writing the copy into the cache's scans folder.
 */
package com.welsara.switchme.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import com.welsara.switchme.data.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/** Exporte une copie du PDF : chaque page est rendue en bitmap puis les annotations
 *  de la page y sont dessinées. */
internal suspend fun exportSignedPdf(
    ctx: Context,
    source: File,
    h: PdfHolder,
    anns: List<Ann>,
): File = withContext(Dispatchers.IO) {
    val dir = File(ctx.cacheDir, "scans").also { it.mkdirs() }
    val out = File(dir, FileUtils.baseName(source.name) + "_signé.pdf")
    val doc = PdfDocument()
    try {
        val w = 595 // largeur A4 portrait en points
        for (i in 0 until h.pageCount) {
            val bmp = h.render(i, 1240) ?: throw IllegalStateException("Page illisible")
            // Keeps the bitmap's aspect at 595 points wide; e.g. a 1240x1754 bitmap gives
            // 1754*595/1240 ≈ 841.6, truncated to an 841-point page.
            val ph = bmp.height * w.toFloat() / bmp.width
            val page = doc.startPage(PdfDocument.PageInfo.Builder(w, ph.toInt(), i + 1).create())
            page.canvas.drawBitmap(bmp, null, RectF(0f, 0f, w.toFloat(), ph), Paint(Paint.FILTER_BITMAP_FLAG))
            drawAnns(page.canvas, w.toFloat(), ph, anns.filter { it.page == i })
            doc.finishPage(page)
            bmp.recycle()
        }
        FileOutputStream(out).use { doc.writeTo(it) }
        out
    } finally {
        // Closing in finally releases the document even when a page fails to render or the write
        // throws.
        doc.close()
    }
}
