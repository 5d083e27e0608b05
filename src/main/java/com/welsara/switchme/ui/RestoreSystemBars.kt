/*
 * DisposableEffect result that, on dispose, shows the system bars; with a null controller nothing
 * happens.
 */
package com.welsara.switchme.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class RestoreSystemBars(private val controller: WindowInsetsControllerCompat?) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
