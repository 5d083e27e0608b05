package com.welsara.switchme.ui

/** Texte libre : page + texte + centre (cx, cy). */
class TextAnn(page: Int, val text: String, val cx: Float, val cy: Float) : Ann(page)
