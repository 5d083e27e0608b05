/*
 * Provides the app's shared Compose widgets with a frosted-glass look: cards, buttons, chips, a
 * bottom bar with a floating add button, file-format badges, header, titles and dialogs. Glass
 * surfaces go through the glass modifier. It records each node's position in the root and, when
 * LocalBackdrop holds a captured image, redraws that image shifted by that position so the surface
 * seems to show what lies behind it, then lays a tint and a top highlight over it. Primary and
 * selected variants use the shared purple gradient with a white top sheen and a gradient rim
 * instead. Share chips and the category picker pass the user's choice on to Sharing and to the
 * onPick callback.
 */
package com.welsara.switchme.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsara.switchme.data.Sharing
import com.welsara.switchme.data.categories
import java.io.File
import kotlin.math.roundToInt

/**
 * Border brush for every glass surface; the alpha runs 0.80, 0.15, 0.40 along the default diagonal
 * gradient, so the rim looks brighter at the corners than in the middle.
 */
private val rimBrush = Brush.linearGradient(
    listOf(Color.White.copy(0.80f), Color.White.copy(0.15f), Color.White.copy(0.40f)),
)
private val purpleFill = Brush.linearGradient(listOf(SM.purpleBright, SM.purpleDeep))
/**
 * Shadow offset 2px downward with a blur radius of 10, merged into header and title text so it
 * stays legible over a busy backdrop.
 */
private val shadowText = TextStyle(shadow = Shadow(Color.Black.copy(0.45f), Offset(0f, 2f), 10f))

/** Dessine le "fond" capturé, décalé selon la position du composant (illusion de transparence). */
private fun DrawScope.drawBackdrop(bd: Backdrop, pos: Offset) {
    // Pixel size of the captured image; the destination size below is computed from it.
    val iw = bd.image.width
    val ih = bd.image.height
    // Cover fit: the larger ratio makes the image fill the whole backdrop area, and the overflow
    // is centred. For example, a 1000×2000 image on a 1080×2400 backdrop gives scale max(1.08,
    // 1.2) = 1.2, so it is drawn at 1200×2400.
    val scale = maxOf(bd.width / iw, bd.height / ih)
    val sw = iw * scale
    val sh = ih * scale
    // Subtracting this node's root position moves the image into the node's own coordinates. In
    // the example above, dx = (1080 − 1200)/2 − pos.x = −60 − pos.x, so a node at x = 100 draws
    // from −160, and its left edge shows the pixel that sits at root x = 100.
    val dx = (bd.width - sw) / 2f - pos.x
    val dy = (bd.height - sh) / 2f - pos.y
    drawImage(
        image = bd.image,
        srcOffset = IntOffset.Zero,
        srcSize = IntSize(iw, ih),
        dstOffset = IntOffset(dx.roundToInt(), dy.roundToInt()),
        dstSize = IntSize(sw.roundToInt(), sh.roundToInt()),
    )
}

/**
 * Verre liquide : si un backdrop est capturé, on affiche le contenu derrière
 * (véritable transparence) + deux teintes : un blanc lumineux et un voile global
 * qui uniformise le fond sous le verre. Sinon, seules les teintes sont dessinées.
 */
@Composable
fun Modifier.glass(shape: Shape, tint: Color = Color(0x55321768)): Modifier {
    val backdrop = LocalBackdrop.current
    // Remembered state holds the last root position. Because drawBehind reads it, any position
    // change, such as scrolling, redraws the backdrop at its new offset.
    val pos = remember { mutableStateOf(Offset.Zero) }
    // Order matters here. Position is read first. The clip comes before drawBehind, so the
    // oversized backdrop image and the tints are cut to the shape. The border is drawn last, on
    // top of them.
    return this
        .onGloballyPositioned { pos.value = it.positionInRoot() }
        .clip(shape)
        .drawBehind {
            // Draw order is backdrop, then the uniform tint, then the white top glow, so the tint
            // mutes the image before the highlight is added.
            if (backdrop != null) drawBackdrop(backdrop, pos.value)
            // voile global : adoucit et uniformise ce qui bouge derrière
            drawRect(color = tint)
            // lueur blanche douce en partie supérieure (teinte claire)
            drawRect(
                Brush.verticalGradient(
                    listOf(Color(0x40FFFFFF), Color(0x00FFFFFF)),
                ),
            )
        }
        .border(1.dp, rimBrush, shape)
}

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Shadow is applied before glass, so glass's clip does not cut it off. Clickable is added only
    // when onClick is given, so plain cards get no ripple. Padding comes last, so the whole card
    // stays tappable while content sits 18dp inside.
    val shape = RoundedCornerShape(28.dp)
    Column(
        modifier = modifier
            .shadow(14.dp, shape, ambientColor = Color(0x66210A4A), spotColor = Color(0x66210A4A))
            .glass(shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(18.dp),
        content = content,
    )
}

@Composable
fun GlassButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(22.dp)
    // Alpha covers the whole button, shadow included; a disabled button draws at 45% and its
    // clickable below ignores taps.
    val base = modifier.alpha(if (enabled) 1f else 0.45f)
    val styled = if (primary) {
        // Primary style: shadow before clip, purple gradient fill, a sheen from 0x55 white fading
        // to transparent at the bottom, and a rim from 0xAA to 0x22 white.
        base.shadow(16.dp, shape, ambientColor = SM.purpleBright, spotColor = SM.purpleBright)
            .clip(shape)
            .background(purpleFill)
            .drawBehind {
                drawRect(Brush.verticalGradient(listOf(Color(0x55FFFFFF), Color(0x00FFFFFF))))
            }
            .border(1.dp, Brush.linearGradient(listOf(Color(0xAAFFFFFF), Color(0x22FFFFFF))), shape)
    } else {
        // Secondary buttons fall back to glass with its default tint.
        base.glass(shape)
    }
    Row(
        modifier = styled
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 10dp gap is added only with an icon, so text-only buttons stay centred.
        if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp), SM.text)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, color = SM.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun GlassChip(text: String, selected: Boolean, icon: ImageVector? = null, onClick: () -> Unit) {
    // An Int argument is a percentage, so 50 rounds each end fully into a pill.
    val shape = RoundedCornerShape(50)
    val styled = if (selected) {
        Modifier.shadow(12.dp, shape, ambientColor = SM.purpleBright, spotColor = SM.purpleBright)
            .clip(shape)
            .background(purpleFill)
            .drawBehind { drawRect(Brush.verticalGradient(listOf(Color(0x55FFFFFF), Color(0x00FFFFFF)))) }
            .border(1.dp, Brush.linearGradient(listOf(Color(0xAAFFFFFF), Color(0x22FFFFFF))), shape)
    } else {
        // Unselected chips use a tint with alpha 0x4D instead of the default 0x55, so they come
        // out slightly more see-through than default glass.
        Modifier.glass(shape, tint = Color(0x4D2A1250))
    }
    Row(
        modifier = styled.clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), SM.text)
            Spacer(Modifier.width(7.dp))
        }
        Text(
            text,
            color = SM.text,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

@Composable
fun GlassIconButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    // Fixed 46dp circle. The clickable comes after glass's clip, so the ripple stays round.
    Box(
        modifier = Modifier
            .size(46.dp)
            .glass(CircleShape, tint = Color(0x4D2A1250))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(23.dp), tint = SM.text)
    }
}

@Composable
fun GlassNavBar(
    selected: Int,
    onSelect: (Int) -> Unit,
    onPlus: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(34.dp)
    // The outer Box lets the add button overlap the bar. TopCenter plus a −18dp offset lifts the
    // 60dp circle 18dp above the bar's top edge.
    Box(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(18.dp, shape, ambientColor = Color(0x88210A4A), spotColor = Color(0x88210A4A))
                .glass(shape, tint = Color(0x66210F44))
                .padding(horizontal = 6.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Indexes 0 to 3 map to these four items; any other selected value highlights none of
            // them.
            NavItem("Accueil", Icons.Rounded.Home, selected == 0, Modifier.weight(1f)) { onSelect(0) }
            NavItem("Switch", Icons.Rounded.SwapHoriz, selected == 1, Modifier.weight(1f)) { onSelect(1) }
            // All five children have weight 1, so each takes a fifth of the row. This empty fifth
            // lies in the middle, under the floating button.
            Spacer(Modifier.weight(1f)) // place le bouton + central
            NavItem("Coffre", Icons.Rounded.Lock, selected == 2, Modifier.weight(1f)) { onSelect(2) }
            NavItem("Historique", Icons.Rounded.History, selected == 3, Modifier.weight(1f)) { onSelect(3) }
        }
        // Bouton "+" mis en évidence au centre, flottant au-dessus de la barre
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-18).dp)
                .size(60.dp)
                .shadow(18.dp, CircleShape, ambientColor = SM.purpleBright, spotColor = SM.purpleBright)
                .clip(CircleShape)
                .background(purpleFill)
                .drawBehind { drawRect(Brush.verticalGradient(listOf(Color(0x66FFFFFF), Color(0x00FFFFFF)))) }
                .clickable(onClick = onPlus),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike the nav items, this icon has a content description, because the button has no
            // visible label.
            Icon(Icons.Rounded.Add, "Ajouter", Modifier.size(30.dp), SM.text)
        }
    }
}

@Composable
private fun NavItem(label: String, icon: ImageVector, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // Both branches clip to the shape, so the ripple stays rounded; only the selected item gets
    // the translucent violet background.
    Column(
        modifier = modifier
            .then(if (selected) Modifier.clip(shape).background(Color(0x4D8B5CF6)) else Modifier.clip(shape))
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icon,
            null,
            modifier = Modifier.size(23.dp),
            tint = if (selected) SM.text else SM.textDim,
        )
        // Single line with no wrap, so longer labels like "Historique" do not push the item taller
        // inside its fifth of the bar.
        Text(
            label,
            color = if (selected) SM.text else SM.textDim,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            softWrap = false,
        )
    }
}

@Composable
fun FormatBadge(ext: String, badgeSize: Dp = 40.dp) {
    // Matching ignores case, so "DOCX" gives "DOC". Unknown extensions, including an empty one,
    // get an empty label and pink, which shows the image icon instead of text.
    val (label, color) = when (ext.lowercase()) {
        "pdf" -> "PDF" to Color(0xFFB45CFF)
        "doc", "docx" -> "DOC" to Color(0xFF6C7BFF)
        "xls", "xlsx" -> "XLS" to Color(0xFF22B8C8)
        "csv", "tsv" -> "CSV" to Color(0xFF3FC49A)
        "txt", "log", "md" -> "TXT" to Color(0xFF9AA0D0)
        else -> "" to Color(0xFFFF7EB6)
    }
    // Corner radius and content scale with badgeSize. At the default 40dp: radius 11.2dp, text
    // 10.8sp, icon 23.2dp.
    val shape = RoundedCornerShape(badgeSize * 0.28f)
    Box(
        modifier = Modifier
            .size(badgeSize)
            .shadow(6.dp, shape, ambientColor = color, spotColor = color)
            .clip(shape)
            .background(Brush.linearGradient(listOf(color.copy(alpha = 0.85f).compositeOverWhite(), color)))
            .border(1.dp, Color(0x88FFFFFF), shape),
        contentAlignment = Alignment.Center,
    ) {
        if (label.isEmpty()) {
            Icon(Icons.Rounded.Image, null, Modifier.size(badgeSize * 0.58f), Color.White)
        } else {
            Text(label, color = Color.White, fontSize = (badgeSize.value * 0.27f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Approxime la couleur opaque finale pour le dégradé (couleur posée sur du blanc). */
private fun Color.compositeOverWhite(): Color {
    // Blends each channel with white using the colour's alpha: c·a + (1 − a). For example, red 0.4
    // at alpha 0.85 becomes 0.34 + 0.15 = 0.49; the result is always opaque.
    val a = alpha
    return Color(
        red = red * a + (1 - a),
        green = green * a + (1 - a),
        blue = blue * a + (1 - a),
        alpha = 1f,
    )
}

@Composable
fun AppHeader(tagline: String, onSettings: () -> Unit) {
    // Logo tile, text column, then settings button; the text column's weight takes the leftover
    // width, keeping the button at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val shape = RoundedCornerShape(16.dp)
        Box(
            modifier = Modifier
                .size(50.dp)
                .shadow(14.dp, shape, ambientColor = SM.purpleBright, spotColor = SM.purpleBright)
                .clip(shape)
                .background(purpleFill)
                .drawBehind { drawRect(Brush.verticalGradient(listOf(Color(0x66FFFFFF), Color(0x00FFFFFF)))) }
                .border(1.dp, Color(0x88FFFFFF), shape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.SwapHoriz, null, Modifier.size(28.dp), SM.text)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Title text is fixed here; only the tagline comes from the caller.
            Text("Switch-Me", color = SM.text, fontSize = 21.sp, fontWeight = FontWeight.Bold, style = LocalTextStyle.current.merge(shadowText))
            Text(tagline, color = SM.textDim, fontSize = 12.sp, style = LocalTextStyle.current.merge(shadowText))
        }
        GlassIconButton(Icons.Rounded.Settings, "Réglages", onSettings)
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String? = null) {
    // 44sp title; the subtitle row appears only when a subtitle is passed.
    Column(Modifier.padding(top = 6.dp)) {
        Text(title, color = SM.text, fontSize = 44.sp, fontWeight = FontWeight.Bold, style = LocalTextStyle.current.merge(shadowText))
        if (subtitle != null) {
            Text(subtitle, color = SM.textDim, fontSize = 16.sp, lineHeight = 22.sp, modifier = Modifier.padding(top = 2.dp), style = LocalTextStyle.current.merge(shadowText))
        }
    }
}

@Composable
fun AboutDialog(vaultInfo: String, onDismiss: () -> Unit) {
    // Both the single confirm button and a tap outside call onDismiss; vaultInfo is shown as
    // given, highlighted.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Parfait") } },
        title = { Text("Switch-Me") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Version 9 · by Nordwind Studio", color = SM.textDim)
                Text("Tes fichiers restent sur ton téléphone : l'appli n'a aucun accès à Internet.", color = SM.textDim)
                Text(vaultInfo, color = SM.violet, fontWeight = FontWeight.SemiBold)
            }
        },
        containerColor = SM.sheet,
    )
}

@Composable
fun ShareRow(files: List<File>) {
    // Context is read during composition so the click lambdas can hand it to Sharing later.
    val context = LocalContext.current
    // Horizontal scroll, since five chips can be wider than the screen.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip passes the same file list. Mail also passes null and true, the three named
        // apps pass a Sharing constant, and the last chip relies on the default arguments of
        // share.
        GlassChip("Mail", false, Icons.Rounded.Email) { Sharing.share(context, files, null, true) }
        GlassChip("WhatsApp", false, Icons.Rounded.Chat) { Sharing.share(context, files, Sharing.WHATSAPP) }
        GlassChip("Snap", false, Icons.Rounded.PhotoCamera) { Sharing.share(context, files, Sharing.SNAPCHAT) }
        GlassChip("SMS", false, Icons.Rounded.Sms) { Sharing.share(context, files, Sharing.SMS) }
        GlassChip("Autres", false, Icons.Rounded.MoreHoriz) { Sharing.share(context, files) }
    }
}

/** Sélecteur de catégorie réutilisable. [exclude] masque une catégorie. */
@Composable
fun CategoryPickerDialog(
    title: String,
    exclude: String? = null,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // confirmButton is empty, so Annuler is the only button. Picking a chip only calls onPick; the
    // dialog stays up until the caller stops showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Annuler") } },
        title = { Text(title, color = SM.text) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Hides every category whose name equals exclude; with a null exclude, all
                // categories are listed.
                categories.filter { it.name != exclude }.forEach { c ->
                    GlassChip(c.name, selected = false, icon = c.icon) { onPick(c.name) }
                }
            }
        },
        containerColor = SM.sheet,
    )
}
