package com.welsara.switchme.ui

import androidx.compose.ui.geometry.Offset

/** Elle çizim damgası — çizgiler + en/boy oranı + merkez. */
class InkAnn(
    page: Int,
    val strokes: List<List<Offset>>, val aspect: Float,
    val cx: Float, val cy: Float,
) : Ann(page)
