package com.welsara.switchme.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * It pairs a label and an icon with a callback that takes no arguments
 * and returns nothing.
 */
internal class Bubble(
    val label: String,
    val icon: ImageVector,
    val action: () -> Unit,
)
