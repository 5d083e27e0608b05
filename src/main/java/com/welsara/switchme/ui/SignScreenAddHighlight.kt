/*
 * Returns a callback that appends a highlight to the shared annotation list.
 */
package com.welsara.switchme.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun signScreenAddHighlight(anns: SnapshotStateList<Ann>): (HlAnn) -> Unit =
    { anns.add(it) }
