/*
 * Builds one PDF from the given images in a scans folder inside the cache, records it in history
 * and returns it. The file name carries a timestamp with one-second resolution.
 */
package com.welsara.switchme

import android.content.Context
import android.net.Uri
import com.welsara.switchme.data.Converters
import com.welsara.switchme.data.HistoryRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun mergeImagesToPdf(appCtx: Context, uris: List<Uri>, history: HistoryRepository): File {
    val out = File(appCtx.cacheDir, "scans").apply { mkdirs() }
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(Date())
    val pdf = File(out, "Images_$stamp.pdf")
    Converters.imagesToPdf(appCtx, uris, pdf)
    history.add(listOf(pdf))
    return pdf
}
