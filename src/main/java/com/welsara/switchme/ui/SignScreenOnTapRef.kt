/*
 * Builds the tap callback for signing pages. Each tap is routed by the current tool: it adds an
 * annotation at the tapped point or records where text should go. The callback reads the state
 * holders when the tap happens.
 */
package com.welsara.switchme.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun signScreenOnTapRef(
    anns: SnapshotStateList<Ann>,
    toolState: MutableState<Tool>,
    sigState: MutableState<Signature?>,
    showPadState: MutableState<Boolean>,
    stampState: MutableState<StampDef?>,
    textPosState: MutableState<Triple<Int, Float, Float>?>,
): (Int, Float, Float) -> Unit = { i, fx, fy -> onTap(anns, toolState, sigState, showPadState, stampState, textPosState, i, fx, fy) }

/** Same as SignScreen's onPlace: places the signature, the stamp, or asks for a text. */
private fun onTap(
    anns: SnapshotStateList<Ann>,
    toolState: MutableState<Tool>,
    sigState: MutableState<Signature?>,
    showPadState: MutableState<Boolean>,
    stampState: MutableState<StampDef?>,
    textPosState: MutableState<Triple<Int, Float, Float>?>,
    page: Int, x: Float, y: Float,
) {
    when (toolState.value) {
        // With no stored signature, the tap only opens the pad and nothing is placed.
        Tool.SIGN -> sigState.value.let { s ->
            if (s == null) showPadState.value = true
            else anns.add(InkAnn(page, s.strokes, s.aspect, x, y))
        }
        // With no stamp chosen, the tap is ignored.
        Tool.STAMP -> stampState.value?.let { anns.add(StampAnn(page, it.text, it.color, x, y)) }
        Tool.TEXT -> textPosState.value = Triple(page, x, y)
        else -> {}
    }
}
