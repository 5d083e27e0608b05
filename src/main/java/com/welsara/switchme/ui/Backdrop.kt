/*
 * Pairs an image bitmap with a width and height stored as floats.
 */
package com.welsara.switchme.ui

import androidx.compose.ui.graphics.ImageBitmap

class Backdrop(
    val image: ImageBitmap,
    val width: Float,
    val height: Float,
)
