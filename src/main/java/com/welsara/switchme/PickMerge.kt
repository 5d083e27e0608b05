/*
 * Merges the picked images into one PDF off the main thread. Progress, the resulting file or an
 * error message all go to the shared switch state. Any success also bumps historyVersion.
 */
package com.welsara.switchme

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import com.welsara.switchme.data.HistoryRepository
import com.welsara.switchme.ui.SwitchState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickMerge(
    switchState: SwitchState,
    uris: List<Uri>,
    appCtx: Context,
    history: HistoryRepository,
    historyVersion: MutableIntState
) {
    // The old result and input are cleared first. The label counts the images, so three uris give
    // "3 image(s) fusionnée(s)".
    switchState.busy = true
    switchState.clearResult()
    switchState.inputUri = null
    switchState.inputName = "${uris.size} image(s) fusionn\u00e9e(s)"
    try {
        val file = withContext(Dispatchers.IO) { mergeImagesToPdf(appCtx, uris, history) }
        switchState.results = listOf(file)
        // Bump the version so the history list reloads
        historyVersion.intValue = historyVersion.intValue + 1
    } catch (e: Throwable) {
        // Any throwable is caught here, and one with no message gets a fallback text.
        switchState.error = e.message ?: "Fusion impossible"
    }
    // Busy is cleared after either path.
    switchState.busy = false
}
