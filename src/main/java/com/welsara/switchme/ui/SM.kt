package com.welsara.switchme.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB literals; the top byte is alpha, FF fully opaque.
 */
object SM {
    val Bg0 = Color(0xFF07030F)            // derin lacivert-siyah
    val Bg1 = Color(0xFF150A28)            // koyu mor orta ton
    val Purple = Color(0xFF8B5CF6)         // ana mor
    val PurpleBright = Color(0xFF7C4DFF)
    val PurpleDeep = Color(0xFF5B21B6)
    val Indigo = Color(0xFF3B2A9E)
    val Violet = Color(0xFFC4B0FF)         // yumuşak eflatun
    val Lilac = Color(0xFFE9DEFF)          // en açık mor
    val Text = Color(0xFFFFFFFF)
    /**
     * Alpha 0xCC is 204/255, about 80% opacity.
     */
    val TextDim = Color(0xCCFFFFFF)        // ikincil metin
    val Danger = Color(0xFFFF8AA0)         // uyarı
    val Sheet = Color(0xFF1D1033)          // alt sayfa
}
