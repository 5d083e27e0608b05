package com.welsara.switchme.ui

import android.graphics.Bitmap

/**
 * Renders one PDF page through [PdfHolder.render].
 */
class PdfPageRenderTask(private val holder: PdfHolder, private val index: Int, private val widthPx: Int) {
    /**
     * Render's null result is passed through; nothing is caught here.
     */
    suspend operator fun invoke(): Bitmap? = holder.render(index, widthPx)
}
