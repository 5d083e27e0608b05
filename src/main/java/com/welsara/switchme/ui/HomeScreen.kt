/*
 * Builds a scrollable home screen with a title, seven tappable bubbles spaced evenly on a circle
 * around a pulsing central convert button, and three small feature cards and a tagline below. A
 * BoxWithConstraints derives one orbit radius from the available width. That radius drives the
 * Canvas ring, the spokes and the bubble offsets, so all three line up. A single infinite
 * transition feeds every bubble's vertical bob and the core's size pulse. Each tap calls the
 * matching lambda from HomeActions, and FeatureMini renders the three cards.
 */
package com.welsara.switchme.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Organic home: orbiting bubbles around a glowing "Convert" core. */
@Composable
fun HomeScreen(actions: HomeActions) {
    // List order sets each bubble's place on the ring: index 0 sits at the top and later entries
    // follow clockwise, 360/7 ≈ 51.4 degrees apart.
    val bubbles = listOf(
        Bubble("Scanner", Icons.Rounded.DocumentScanner, actions.onScan),
        Bubble("Lire", Icons.Rounded.Description, actions.onRead),
        Bubble("Signer", Icons.Rounded.Draw, actions.onSign),
        Bubble("Fusionner", Icons.Rounded.Layers, actions.onMerge),
        Bubble("Partager", Icons.Rounded.Share, actions.onShare),
        Bubble("Historique", Icons.Rounded.History, actions.onHistory),
        Bubble("Sécurité", Icons.Rounded.Lock, actions.onVault),
    )

    // The 170.dp bottom padding leaves empty space after the tagline so scrolling can carry it
    // well above the bottom edge.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(bottom = 170.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Tout commence ici", color = SM.text, fontSize = 32.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp)
        )
        Text(
            "Choisis une action, on s'occupe du reste.", color = SM.textDim,
            fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            textAlign = TextAlign.Center,
        )

        // BoxWithConstraints exposes maxWidth, which is the column width after the 20.dp side
        // padding, so the orbit scales to the screen.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val bubbleSize = 78.dp
            val coreSize = 118.dp
            // Keeps a bubble at the far left or right fully inside the width with a 4.dp margin.
            // On a 360.dp width the radius is 180 - 39 - 4 = 137.dp; on a 420.dp width it would be
            // 167.dp, capped to 150.dp.
            val maxR = ((maxWidth * 0.5f) - bubbleSize * 0.5f - 4.dp).coerceAtMost(150.dp)
            // Height fits the top and bottom bubbles plus their ±4.dp bob. With a 137.dp radius it
            // is 274 + 78 + 8 = 360.dp, and half of that, 180, equals 137 + 39 + 4.
            val fieldHeight = maxR * 2 + bubbleSize + 8.dp

            // This one transition is shared by the bubble bobs and the core pulse declared below,
            // so all of them animate off the same clock.
            val infinite = rememberInfiniteTransition(label = "bob")
            // Centered alignment starts every child at the middle, which is why bubble offsets
            // below are plain cos/sin multiples of the radius with no extra centering.
            Box(Modifier.fillMaxWidth().height(fieldHeight), contentAlignment = Alignment.Center) {
                // Orbit guide + field aura
                Canvas(Modifier.fillMaxWidth().height(fieldHeight)) {
                    // Canvas uses the same height as the Box, so its center c matches the point
                    // the bubbles are offset from.
                    val c = Offset(size.width / 2, size.height / 2)
                    val r = maxR.toPx()
                    // Thin guide ring at exactly the orbit radius, passing through every bubble
                    // center when the bob is zero.
                    drawCircle(
                        color = Color(0x338B5CF6), radius = r, center = c,
                        style = Stroke(2.dp.toPx())
                    )
                    // Radial glow fading from translucent violet at the center to fully
                    // transparent at the ring.
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(Color(0x558B5CF6), Color(0x00000000)), center = c, radius = r
                        ),
                        radius = r, center = c,
                    )
                    // spokes to each bubble
                    bubbles.indices.forEach { i ->
                        val a = (2 * PI * i / bubbles.size) - PI / 2
                        // Same angle formula as the bubbles, so each spoke ends at a bubble
                        // center. The Canvas is the first child, so bubbles and core paint over
                        // the spoke ends.
                        val end = Offset(c.x + (cos(a) * r).toFloat(), c.y + (sin(a) * r).toFloat())
                        drawLine(
                            Color(0x44C4B5FD),
                            c,
                            end,
                            1.5f.dp.toPx(),
                        )
                    }
                }

                // Satellite bubbles
                bubbles.forEachIndexed { i, b ->
                    val a = (2 * PI * i / bubbles.size) - PI / 2
                    // Bob swings between -4 and 4 dp and reverses each cycle. Duration grows 230
                    // ms per index, from 1800 ms for bubble 0 to 3180 ms for bubble 6, so the
                    // bubbles drift out of phase.
                    val bob by infinite.animateFloat(
                        initialValue = -4f, targetValue = 4f,
                        animationSpec = infiniteRepeatable(
                            tween(1800 + i * 230, easing = LinearEasing),
                            RepeatMode.Reverse
                        ),
                        label = "b$i",
                    )
                    // Offset comes first so size, shadow, glass, clip and clickable all apply at
                    // the moved position. Clip before clickable keeps the ripple inside the
                    // circle.
                    Column(
                        Modifier
                            .offset(
                                x = maxR * cos(a).toFloat(),
                                y = maxR * sin(a).toFloat() + bob.dp,
                            )
                            .size(bubbleSize)
                            .shadow(12.dp, CircleShape, ambientColor = Color(0x886D28D9), spotColor = Color(0x886D28D9))
                            .glass(CircleShape, Color(0x552A1250))
                            .clip(CircleShape)
                            .clickable(onClick = b.action),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Null content description marks the icon as decorative; the label below
                        // gives the bubble its readable text.
                        Icon(b.icon, null, Modifier.size(26.dp), tint = SM.text)
                        // Labels are limited to one line, so a long label is cut rather than
                        // pushing the icon upward.
                        Text(
                            b.label, color = SM.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }

                // Central core
                val pulse by infinite.animateFloat(
                    initialValue = 0.97f, targetValue = 1.04f,
                    animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse),
                    label = "pulse",
                )
                // Declared after the bubbles, so the core draws over them. Its diameter varies
                // between about 114.5.dp (118 × 0.97) and 122.7.dp (118 × 1.04), and the centered
                // Box makes it grow from the middle.
                Column(
                    Modifier
                        .size(coreSize * pulse)
                        .shadow(26.dp, CircleShape, ambientColor = SM.purpleBright, spotColor = SM.purpleBright)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(SM.purpleBright, SM.purpleDeep)))
                        .clickable(onClick = actions.onConvert),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Rounded.SwapHoriz, null, Modifier.size(38.dp), tint = SM.text)
                    Text("Convertir", color = SM.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Quick features under the orbit
        Spacer(Modifier.height(14.dp))
        // Each card gets weight 1f, so the three split the width left after the two 10.dp gaps
        // equally.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FeatureMini("Rapide", "Conversion en un instant", Modifier.weight(1f))
            FeatureMini("Sécurisé", "Tout reste sur ton tél.", Modifier.weight(1f))
            FeatureMini("Simple", "Aucune compétence requise", Modifier.weight(1f))
        }
        Text(
            "Un quotidien plus simple. Demain plus grand.",
            color = SM.textDim, fontSize = 12.sp,
            modifier = Modifier.padding(top = 16.dp),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Every card shows the same sparkle icon above a bold title and a dimmer subtitle, and the
 * caller's modifier goes to GlassCard so the weight sizing from the Row applies to the card
 * itself.
 */
@Composable
private fun FeatureMini(title: String, sub: String, modifier: Modifier) {
    GlassCard(modifier) {
        Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(20.dp), tint = SM.violet)
        Text(title, color = SM.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp))
        Text(sub, color = SM.textDim, fontSize = 11.sp)
    }
}
