package com.welsara.switchme.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Binds the screen state once, so callers pass only the page index and page-fraction coordinates.
 */
internal fun signScreenOnTapRef(
    anns: SnapshotStateList<Ann>,
    toolState: MutableState<Tool>,
    sigState: MutableState<Signature?>,
    showPadState: MutableState<Boolean>,
    stampState: MutableState<StampDef?>,
    textPosState: MutableState<Triple<Int, Float, Float>?>,
): (Int, Float, Float) -> Unit = { i, fx, fy -> onTap(anns, toolState, sigState, showPadState, stampState, textPosState, i, fx, fy) }
