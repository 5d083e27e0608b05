package com.welsara.switchme.ui

/** Cachet : page + texte + couleur Color int + centre (cx, cy). */
class StampAnn(page: Int, val text: String, val color: Int, val cx: Float, val cy: Float) : Ann(page)
