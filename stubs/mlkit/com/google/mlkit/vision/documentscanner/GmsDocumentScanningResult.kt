// Stand-in for ML Kit's document scanner (Google Play services, not served here): only the
// members Switch-Me calls. See README, "Stand-ins".
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

/** What the scanner screen returns: the scanned document as a PDF, whose Uri is the result's data. */
class GmsDocumentScanningResult private constructor(val pdf: Pdf?) {
    class Pdf(val uri: Uri)

    companion object {
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? =
            intent?.let { GmsDocumentScanningResult(it.data?.let(::Pdf)) }
    }
}
