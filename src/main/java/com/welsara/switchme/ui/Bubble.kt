package com.welsara.switchme.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visible only in this file. It pairs a label and an icon with a callback that takes no arguments
 * and returns nothing.
 */
private class Bubble(
    val label: String,
    val icon: ImageVector,
    val action: () -> Unit,
)
