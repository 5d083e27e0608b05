/*
 * Records freehand signature strokes: a drag builds a point list in cur, which a normal end
 * appends to strokes and a cancel discards.
 */
package com.welsara.switchme.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SignaturePadDragHandler(
    private val cur: MutableState<List<Offset>>,
    private val strokes: SnapshotStateList<List<Offset>>,
) : PointerInputEventHandler {

    override suspend operator fun PointerInputScope.invoke() {
        // Each move assigns a new list to cur instead of mutating it, so state readers see the
        // change; empty strokes are never added.
        detectDragGestures(
            onDragStart = { cur.value = listOf(it) },
            onDrag = { change, _ ->
                cur.value = cur.value + change.position
            },
            onDragEnd = {
                if (cur.value.isNotEmpty()) strokes.add(cur.value)
                cur.value = emptyList()
            },
            onDragCancel = { cur.value = emptyList() },
        )
    }
}
