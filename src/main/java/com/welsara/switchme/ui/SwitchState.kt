/*
 * Holds snapshot-backed state for one conversion, so Compose readers recompose when input, target,
 * progress, outputs or error change.
 */
package com.welsara.switchme.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welsara.switchme.data.Fmt
import java.io.File

class SwitchState {
    var inputUri: Uri? by mutableStateOf(null)
    var inputName: String by mutableStateOf("")
    var target: Fmt? by mutableStateOf(null)
    var busy: Boolean by mutableStateOf(false)
    var results: List<File> by mutableStateOf(emptyList())
    var error: String? by mutableStateOf(null)

    /**
     * Resets outputs and error only; input and target stay selected.
     */
    fun clearResult() { results = emptyList(); error = null }
}
