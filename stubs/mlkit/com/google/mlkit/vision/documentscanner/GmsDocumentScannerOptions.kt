// Stand-in for ML Kit's document scanner (Google Play services, not served here): only the
// members Switch-Me calls. See README, "Stand-ins".
package com.google.mlkit.vision.documentscanner

/** Scanner settings: gallery import, result formats and scanner mode. */
class GmsDocumentScannerOptions private constructor(
    val galleryImportAllowed: Boolean,
    val resultFormats: IntArray,
    val scannerMode: Int,
) {
    class Builder {
        private var gallery = false
        private var formats = intArrayOf(RESULT_FORMAT_JPEG)
        private var mode = SCANNER_MODE_FULL

        fun setGalleryImportAllowed(allowed: Boolean) = apply { gallery = allowed }
        fun setResultFormats(format: Int, vararg more: Int) = apply { formats = intArrayOf(format, *more) }
        fun setScannerMode(scannerMode: Int) = apply { mode = scannerMode }
        fun build() = GmsDocumentScannerOptions(gallery, formats, mode)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val RESULT_FORMAT_PDF = 102
        const val SCANNER_MODE_FULL = 1
    }
}
