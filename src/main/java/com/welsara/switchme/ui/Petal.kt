package com.welsara.switchme.ui

/** Tek bir düşen yaprak — parametreler akış boyunca sabit. */
internal class Petal(
    val x: Float,        // yatay başlangıç
    val phase: Float,    // başlangıç düşey fazı
    val speed: Float,    // düşme hızı
    val sway: Float,     // yana sallanma genliği
    val spin: Float,     // dönüş hızı
    val size: Float,     // boyut
)
