/*
 * Supplies the app's dark Material 3 color scheme and a layered full-screen backdrop.
 * AuroraBackground stacks a solid fill, a center-cropped image, a tint gradient and an animated
 * petal layer, with each later child painting over the earlier ones. The petal layer keeps a fixed
 * list of petal parameters and one elapsed-seconds state that a frame loop advances. Every frame,
 * the canvas recomputes each petal's position, size and rotation from that time alone.
 */
package com.welsara.switchme.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.welsara.switchme.R
import androidx.compose.runtime.withFrameNanos
import kotlin.math.sin
import java.util.Random

/**
 * Dark Material 3 theme built from the SwitchMe palette.
 */
@Composable
fun SwitchMeTheme(content: @Composable () -> Unit) {
    // Only these seven roles are set; every other color role keeps its darkColorScheme default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = SM.violet,
            onPrimary = SM.bg1,
            secondary = SM.purple,
            background = SM.bg0,
            onBackground = SM.text,
            surface = SM.bg1,
            onSurface = SM.text,
        ),
        content = content,
    )
}

/**
 * CompositionLocal exposing the current [Backdrop], or null when none is provided.
 */
val LocalBackdrop = compositionLocalOf<Backdrop?> { null }

/**
 * The SwitchMe background image sits at the bottom, with a vertical gradient drawn over
 * it and a falling sakura-petal overlay (drawn above the gradient). Compose this in a full-screen
 * [Box] and draw all content above it.
 */
@Composable
fun AuroraBackground(modifier: Modifier = Modifier) {
    // The solid fill lies under everything and shows through any transparent parts of the image.
    Box(modifier.fillMaxSize().background(SM.bg0)) {
        Image(
            painter = painterResource(R.drawable.bg_switchme),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            // Center-crop keeps the image filling the window without squashing it.
            contentScale = ContentScale.Crop,
            alignment = Alignment.Center,
        )
        // Placed after the image so the gradient tints it rather than being covered by it.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x66150A28),
                        0.25f to Color(0x1A150A28),
                        0.7f to Color(0x14150A28),
                        1f to Color(0x99150A28),
                    ),
                ),
        )
        SakuraPetals()
    }
}

/** Lightweight sakura petal particles drawn behind the content. */
@Composable
private fun SakuraPetals(count: Int = 24) {
    // remember without keys keeps the first list, so a later change to count has no effect while
    // this stays in composition.
    val petals = remember {
        // A fixed seed gives the same petal layout on every fresh composition.
        val rnd = Random(7L)
        List(count) {
            // speed is in fall cycles per second (0.012 to 0.032, so one fall takes about 31 to 83
            // s), and spin is 20 to 80 degrees per second.
            Petal(
                x = rnd.nextFloat(),
                phase = rnd.nextFloat(),
                speed = rnd.nextFloat() * 0.02f + 0.012f,
                sway = rnd.nextFloat() * 0.8f + 0.4f,
                spin = rnd.nextFloat() * 60f + 20f,
                size = rnd.nextFloat() * 9f + 7f,
            )
        }
    }
    // Reading this inside the draw block makes each update redraw the canvas.
    val time = remember { mutableFloatStateOf(0f) }
    // The Unit key starts the loop once, and it is cancelled when this leaves composition.
    LaunchedEffect(Unit) {
        var last = 0L
        while (true) {
            // The first frame only stores its timestamp, so time starts at zero instead of jumping
            // by the absolute frame time.
            withFrameNanos { now ->
                if (last != 0L) time.floatValue += (now - last) / 1_000_000_000f
                last = now
            }
        }
    }
    Canvas(modifier = Modifier.fillMaxSize()) {
        val t = time.floatValue
        // Sizes and sway are given for a 400-pixel-wide canvas; at 800 px wide, scale is 2 and
        // sway reaches ±72 px.
        val scale = size.width / 400f
        petals.forEach { p ->
            val travel = size.height + 120f
            // Maps the cycle fraction to -60 through height+60, so petals enter above the top and
            // leave below the bottom; at height 800, travel is 920 and fraction 0.5 gives y 400.
            val y = ((p.speed * t + p.phase) % 1f) * travel - 60f
            val x = p.x * size.width + sin(p.sway * t + p.phase * 6.28f) * 36f * scale
            val ww = p.size * scale * 1.6f
            val hh = p.size * scale
            // phase offsets the starting angle and the sway, so petals do not move in step.
            val rot = p.spin * t + p.phase * 360f
            // Pivoting on the petal centre spins it in place instead of swinging it around the
            // canvas origin.
            withTransform({ rotate(rot, pivot = Offset(x, y)) }) {
                // The brush ends match the oval's corners, so the gradient spans each petal rather
                // than the whole canvas.
                drawOval(
                    brush = Brush.linearGradient(
                        listOf(Color(0xE6FFD3E4), Color(0xCCFF9DBF)),
                        start = Offset(x - ww / 2, y - hh / 2),
                        end = Offset(x + ww / 2, y + hh / 2),
                    ),
                    topLeft = Offset(x - ww / 2, y - hh / 2),
                    size = Size(ww, hh),
                )
            }
        }
    }
}
