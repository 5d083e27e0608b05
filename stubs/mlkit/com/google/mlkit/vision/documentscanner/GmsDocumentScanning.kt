// Stand-in for ML Kit's document scanner (Google Play services, not served here): only the
// members Switch-Me calls. See README, "Stand-ins".
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

/** Hands out the IntentSender of the scanner screen; on a device Play services would then scan. */
class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val scan = Intent(ACTION_SCAN)
            .putExtra(EXTRA_GALLERY_IMPORT, options.galleryImportAllowed)
            .putExtra(EXTRA_RESULT_FORMATS, options.resultFormats)
            .putExtra(EXTRA_SCANNER_MODE, options.scannerMode)
        val pending = PendingIntent.getActivity(activity, 0, scan, PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forResult(pending.intentSender)
    }

    companion object {
        const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"
        const val EXTRA_GALLERY_IMPORT = "gallery_import"
        const val EXTRA_RESULT_FORMATS = "result_formats"
        const val EXTRA_SCANNER_MODE = "scanner_mode"
    }
}
