/*
 * Builds the pointer handler for one page. In highlight mode, a drag stores its start point and
 * current point in shared state, and on release it becomes a highlight in page-relative
 * coordinates. With any other non-null tool, a tap is reported as a fraction of the page size. A
 * null tool runs no gesture detection.
 */
package com.welsara.switchme.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal fun signPageInputHandler(
    tool: Tool?, dragDelegate: MutableState<Pair<Offset, Offset>?>,
    onHighlight: (HlAnn) -> Unit, index: Int,
    onTap: (Int, Float, Float) -> Unit,
): PointerInputEventHandler = PointerInputEventHandler {
    if (tool == Tool.HIGHLIGHT) {
        detectDragGestures(
            onDragStart = { s -> dragDelegate.value = s to s },
            onDragEnd   = { finishHighlight(dragDelegate, size, onHighlight, index) },
            onDragCancel = { dragDelegate.value = null },
        ) { change, _ ->
            dragDelegate.value = dragDelegate.value?.let { it.first to change.position }
        }
    } else if (tool != null) {
        // For example, a tap at (300, 450) on a 600x900 page reports (0.5, 0.5).
        detectTapGestures { p -> onTap(index, p.x / size.width, p.y / size.height) }
    }
}

// Emits the dragged rectangle in page-relative coordinates; drags too small in either direction are dropped.
private fun finishHighlight(
    dragDelegate: MutableState<Pair<Offset, Offset>?>, size: IntSize,
    onHighlight: (HlAnn) -> Unit, index: Int,
) {
    dragDelegate.value?.let { (start, end) ->
        val w = size.width.toFloat()
        val h = size.height.toFloat()
        // For example, a drag of 100 by 3 pixels is dropped because its height is not over 4.
        if (abs(start.x - end.x) > 8f && abs(start.y - end.y) > 4f) {
            onHighlight(
                HlAnn(
                    index,
                    min(start.x, end.x) / w,
                    min(start.y, end.y) / h,
                    max(start.x, end.x) / w,
                    max(start.y, end.y) / h,
                )
            )
        }
    }
    // Cleared whether or not a highlight was emitted, so the next drag starts fresh.
    dragDelegate.value = null
}
