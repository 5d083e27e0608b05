package com.welsara.switchme.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Per-item content for the PDF page list: renders the page at the item index.
 */
class PdfItemContent(private val holder: PdfHolder, private val widthPx: Int) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each list index is the page index, and every page renders at the same widthPx.
        PdfPage(holder, index = index, widthPx = widthPx)
    }
}
