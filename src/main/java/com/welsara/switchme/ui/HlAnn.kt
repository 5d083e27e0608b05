/*
 * Pairs an Ann page number with two points, x0,y0 and x1,y1.
 */
package com.welsara.switchme.ui

class HlAnn(page: Int, val x0: Float, val y0: Float, val x1: Float, val y1: Float) : Ann(page)
