package com.welsara.switchme.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB literals; the top byte is alpha, FF fully opaque.
 */
object SM {
    val bg0 = Color(0xFF07030F)            // derin lacivert-siyah
    val bg1 = Color(0xFF150A28)            // koyu mor orta ton
    val purple = Color(0xFF8B5CF6)         // ana mor
    val purpleBright = Color(0xFF7C4DFF)
    val purpleDeep = Color(0xFF5B21B6)
    val indigo = Color(0xFF3B2A9E)
    val violet = Color(0xFFC4B0FF)         // yumuşak eflatun
    val lilac = Color(0xFFE9DEFF)          // en açık mor
    val text = Color(0xFFFFFFFF)
    /**
     * Alpha 0xCC is 204/255, about 80% opacity.
     */
    val textDim = Color(0xCCFFFFFF)        // ikincil metin
    val danger = Color(0xFFFF8AA0)         // uyarı
    val sheet = Color(0xFF1D1033)          // alt sayfa
}
