package com.welsara.switchme.ui

/** Modèle de cachet (texte, ARGB). */
internal class StampDef(val text: String, val color: Int)
