/*
 * Draws one lazy-list entry. It looks up the page number stored at this position and draws that
 * page with callbacks tied to the shared annotation and tool states.
 */
package com.welsara.switchme.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun LazyItemScope.SignItemContent(
    items: List<Int>,
    index: Int,
    holder: PdfHolder,
    anns: SnapshotStateList<Ann>,
    toolState: MutableState<Tool>,
    sigState: MutableState<Signature?>,
    showPadState: MutableState<Boolean>,
    stampState: MutableState<StampDef?>,
    textPosState: MutableState<Triple<Int, Float, Float>?>,
) {
    val pageIndex = items[index]
    val tool = toolState.value
    // Remembered without keys, so the first callback is kept. It still sees later changes because
    // it reads the state holders, not snapshots of their values.
    val onTap = remember { signScreenOnTapRef(anns, toolState, sigState, showPadState, stampState, textPosState) }
    val onHighlight = remember { signScreenAddHighlight(anns) }
    SignPage(holder, pageIndex, tool, anns, onTap, onHighlight)
}
