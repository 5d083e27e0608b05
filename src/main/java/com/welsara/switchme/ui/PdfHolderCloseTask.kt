package com.welsara.switchme.ui

/**
 * Closes the [PdfHolder], if there is one.
 */
class PdfHolderCloseTask(private val holder: PdfHolder?) {
    suspend operator fun invoke() {
        // With a null holder this does nothing.
        holder?.close()
    }
}
