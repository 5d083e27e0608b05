/*
 * Handles one pointer gesture on the PDF page list and writes the result into state objects that
 * the caller owns. A two-finger pinch zooms between 1x and 5x around the centroid and pans
 * sideways. A one-finger drag while zoomed pans sideways and scrolls the list. On release, a short
 * still touch counts as a tap. `lastTapTime` and `lastTapX` carry the first tap over to the next
 * call, which is how a double tap is detected. `viewW` must hold the view width for centring and
 * clamping.
 */
package com.welsara.switchme.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

/**
 * The zoom/pan plus double-tap-to-zoom/reset gesture handling for the PDF
 * page list. Handles one gesture, from the first down until all pointers
 * are up.
 */
class PdfGestureTask(
    private val listState: LazyListState,
    private val scale: MutableFloatState,
    private val viewW: MutableFloatState,
    private val offX: MutableFloatState,
    private val lastTapTime: MutableLongState,
    private val lastTapX: MutableFloatState,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // Reading in the Initial pass, with `requireUnconsumed` false, lets this gesture see the
        // down before child content does, even if something already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val downTime = down.uptimeMillis
        var isPinchOrMoved = false
        var moved = false
        var upTime: Long
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val pressedCount = event.changes.count { it.pressed }
            // After the loop ends, this holds the time of the last event, which is the release.
            upTime = event.changes.first().uptimeMillis
            if (pressedCount >= 2) isPinchOrMoved = true
            // Any pointer moving more than 30 px from the first down rules out a tap.
            if (event.changes.any { change ->
                    val dist = (change.position - down.position).getDistance()
                    dist > 30f
                }) {
                moved = true
            }
            if (pressedCount >= 2) {
                val zoomChange = event.calculateZoom()
                val panChange = event.calculatePan()
                val centroid = event.calculateCentroid()

                val prevScale = scale.floatValue
                val newScale = (prevScale * zoomChange).coerceIn(1f, 5f)
                val ratio = newScale / prevScale

                val cenX = if (centroid.isSpecified) centroid.x - viewW.floatValue / 2f else 0f
                scale.floatValue = newScale
                // Scaling the offset by `ratio` and adding `cenX * (1 - ratio)` keeps the centroid
                // fixed on screen. Example: offset 0, cenX 100, scale 1 to 2 gives ratio 2, so the
                // offset becomes -100.
                offX.floatValue = clampX(offX.floatValue * ratio + cenX * (1f - ratio) + panChange.x, newScale)

                event.changes.forEach { if (it.positionChanged()) it.consume() }
            } else if (scale.floatValue > 1.01f && pressedCount == 1) {
                val panChange = event.calculatePan()
                if (panChange != Offset.Zero) {
                    offX.floatValue = clampX(offX.floatValue + panChange.x, scale.floatValue)
                    // Vertical drag scrolls the list instead of moving the content, divided by the
                    // current scale.
                    listState.dispatchRawDelta(-panChange.y / scale.floatValue)
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            }
            val allUp = event.changes.none { it.pressed }
            if (allUp) break
        }
        // A tap needs no movement, no second finger, and less than 300 ms between down and up.
        val isTap = !moved && !isPinchOrMoved && (upTime - downTime) < 300L
        if (isTap) {
            val lastUp = lastTapTime.longValue
            // A second tap within 350 ms and 80 px of the previous one is a double tap.
            if (upTime - lastUp < 350L && abs(down.position.x - lastTapX.floatValue) < 80f) {
                if (scale.floatValue > 1.05f) {
                    scale.floatValue = 1f
                    offX.floatValue = 0f
                } else {
                    val cenX = down.position.x - viewW.floatValue / 2f
                    val newScale = 2.5f
                    scale.floatValue = newScale
                    // Example: on a 1000 px view, a tap at x 700 gives cenX 200 and offset -300,
                    // which is inside the ±750 px limit at 2.5x.
                    offX.floatValue = clampX(-cenX * (newScale - 1f), newScale)
                }
                // Clearing the time stops a third tap from pairing with the second one.
                lastTapTime.longValue = 0L
            } else {
                lastTapTime.longValue = upTime
                lastTapX.floatValue = down.position.x
            }
        }
    }

    // At 2x on a 1000 px wide view the offset stays within ±500 px; at 1x it is 0.
    private fun clampX(offset: Float, scale: Float): Float {
        val max = viewW.floatValue * (scale - 1f) / 2f
        return offset.coerceIn(-max, max)
    }
}
