/*
 * Closes the holder when the effect is disposed by launching the close on a new IO-dispatched
 * scope, so dispose itself does not wait for it.
 */
package com.welsara.switchme.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class HolderDisposableEffect(private val holder: PdfHolder?) : DisposableEffectResult {
    override fun dispose() { CoroutineScope(Dispatchers.IO).launch(block = closeHolderBlock(holder)) }
}
