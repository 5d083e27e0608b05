package com.welsara.switchme.ui

import androidx.compose.ui.geometry.Offset

/** Tracés de la signature (liste de points par tracé) et rapport d'aspect. */
class Signature(val strokes: List<List<Offset>>, val aspect: Float)
