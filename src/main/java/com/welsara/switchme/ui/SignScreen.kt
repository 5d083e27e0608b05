/*
 * Lets the user sign and annotate a PDF. Each page is shown as a bitmap, and every annotation goes
 * into one in-memory list. Saving hands a snapshot of that list to exportSignedPdf. Annotations
 * keep a page index and positions normalised to 0..1 of the page size, so drawAnns can redraw them
 * at whatever pixel size the page is shown. SignScreen owns all state (annotations, active tool,
 * signature, chosen stamp, open dialogs) and passes callbacks to SignPage, which turns taps and
 * drags into normalised positions. The signature drawn in SignaturePad is written to a text file
 * in app storage and reloaded on the next visit.
 */
package com.welsara.switchme.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.Highlight
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val INK_W = 0.34f // largeur signature dans la page (fraction de largeur)

/**
 * Parameters are in r, g, b, a order, unlike Color.argb which takes alpha first; alpha defaults to
 * fully opaque.
 */
private fun argb(r: Int, g: Int, b: Int, a: Int = 0xFF) = Color.argb(a, r, g, b)

/**
 * Returns a new list on every call, so the last entry is today's date at the moment the stamp
 * dialog is composed. Green, red and blue colours are shared between groups of labels.
 */
private fun stampChoices(): List<StampDef> {
    // Formatted with the French locale as day/month/four-digit year, so the date stamp follows
    // that order whatever the device locale.
    val today = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date())
    return listOf(
        StampDef("APPROUVÉ", argb(30, 140, 70)),
        StampDef("PAYÉ", argb(30, 140, 70)),
        StampDef("REÇU", argb(30, 140, 70)),
        StampDef("À SIGNER", argb(200, 40, 40)),
        StampDef("CONFIDENTIEL", argb(200, 40, 40)),
        StampDef("COPIE CONFORME", argb(30, 70, 170)),
        StampDef(today, argb(30, 70, 170)),
    )
}

/**
 * Rendu non destructif d'une liste d'annotations sur un Canvas (coordonnees
 * normalisees -> pixels).
 * Repere : origine en haut a gauche, y vers le bas (convention Android).
 */
internal fun drawAnns(c: Canvas, w: Float, h: Float, anns: List<Ann>) {
    // One Paint is reused for every annotation to avoid an allocation per item.
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    for (a in anns) {
        // reset() clears all settings left by the previous annotation (style, typeface, stroke
        // width), including the anti-alias flag, which is why it is turned back on straight away.
        p.reset(); p.isAntiAlias = true
        when (a) {
            is InkAnn -> {
                // The signature width is a fixed share of the page width, whatever size it was
                // drawn at. For a 1000 px wide page, sw = 340 px.
                val sw = INK_W * w
                // aspect is height over width of the pad the signature was drawn in. An aspect of
                // 0.5 on that 1000 px page gives sh = 170 px, so the drawn shape is not stretched.
                val sh = sw * a.aspect
                // (cx, cy) is the centre of the signature. With cx = 0.5 and sw = 340 on a 1000 px
                // page, left = 500 - 170 = 330.
                val left = a.cx * w - sw / 2; val top = a.cy * h - sh / 2
                p.style = Paint.Style.STROKE
                // Line thickness scales with the signature width: 0.014 × 340 ≈ 4.8 px, so the ink
                // looks the same at any zoom.
                p.strokeWidth = 0.014f * sw
                p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
                p.color = argb(20, 35, 110) // encre bleue
                for (st in a.strokes) {
                    // A one-point stroke would give an empty path, so it is drawn as a filled dot
                    // (radius 0.008 × sw ≈ 2.7 px at sw = 340). The style is then set back to
                    // STROKE for the next stroke.
                    if (st.size == 1) {
                        p.style = Paint.Style.FILL
                        c.drawCircle(left + st[0].x * sw, top + st[0].y * sh, 0.008f * sw, p)
                        p.style = Paint.Style.STROKE
                    } else if (st.size > 1) {
                        // Each stroke becomes an open polyline. Stroke points are 0..1 within the
                        // signature box and are mapped into page pixels here. Strokes with no
                        // points are skipped.
                        val pa = Path()
                        st.forEachIndexed { i, pt ->
                            val x = left + pt.x * sw; val y = top + pt.y * sh
                            if (i == 0) pa.moveTo(x, y) else pa.lineTo(x, y)
                        }
                        c.drawPath(pa, p)
                    }
                }
            }
            is StampAnn -> {
                // Text size is 4.5% of the page width, e.g. 45 px on a 1000 px page. The frame
                // thickness, padding and corner radius below are all multiples of it.
                val ts = 0.045f * w
                p.textSize = ts
                p.typeface = Typeface.DEFAULT_BOLD
                p.color = a.color
                val tw = p.measureText(a.text)
                val cx = a.cx * w; val cy = a.cy * h
                // The canvas is rotated 8° counter-clockwise around the stamp centre so the frame
                // and text tilt together. restore() below undoes this before the next annotation.
                c.save(); c.rotate(-8f, cx, cy)
                p.style = Paint.Style.STROKE; p.strokeWidth = 0.12f * ts
                val pad = ts * 0.5f
                // The frame runs from 0.9 × ts above the centre to 0.45 × ts below it, with half a
                // text size of padding on each side. With ts = 45 that is 40.5 px up, 20.25 px
                // down and 22.5 px of side padding.
                val rect = RectF(cx - tw / 2 - pad, cy - ts * 0.9f, cx + tw / 2 + pad, cy + ts * 0.45f)
                c.drawRoundRect(rect, ts * 0.2f, ts * 0.2f, p)
                p.style = Paint.Style.FILL
                // The baseline sits 0.33 × ts below the centre (about 15 px at ts = 45), which
                // places the glyphs inside the frame drawn above.
                c.drawText(a.text, cx - tw / 2, cy + ts * 0.33f, p)
                c.restore()
            }
            is TextAnn -> {
                // Free text is 3.2% of the page width, drawn in black with no frame.
                p.textSize = 0.032f * w
                p.color = Color.BLACK
                p.style = Paint.Style.FILL
                val tw = p.measureText(a.text)
                // The text is centred horizontally on cx, but cy is used as the baseline, so the
                // text sits just above the tapped point.
                c.drawText(a.text, a.cx * w - tw / 2, a.cy * h, p)
            }
            is HlAnn -> {
                // Surligneur jaune translucide
                p.style = Paint.Style.FILL
                // Through argb's r, g, b, a order this is yellow with alpha 110 of 255, so the
                // page text stays readable under it.
                p.color = argb(255, 235, 59, 110)
                // (x0, y0) to (x1, y1) are already ordered by SignPage, so left ≤ right and top ≤
                // bottom.
                c.drawRect(a.x0 * w, a.y0 * h, a.x1 * w, a.y1 * h, p)
            }
            else -> {}
        }
    }
}

/**
 * One signature per app install, kept in the app's private files directory.
 */
private fun sigFile(ctx: Context) = File(ctx.filesDir, "signature.txt")

/**
 * File format: the first non-blank line is the aspect; each later line is one stroke of "x,y"
 * pairs separated by single spaces. Any read or parse failure, such as a missing file, an empty
 * file or a malformed pair, gives null, which the screen treats as having no signature.
 */
private fun loadSignature(ctx: Context): Signature? = try {
    val lines = sigFile(ctx).readLines().filter { it.isNotBlank() }
    // Throws on an empty list, which the catch turns into null.
    val aspect = lines[0].toFloat()
    // Splitting on one space means a double space yields an empty token. Its destructuring then
    // throws, and the whole load returns null.
    val strokes = lines.drop(1).map { ln -> ln.trim().split(" ").map { val (x, y) = it.split(","); Offset(x.toFloat(), y.toFloat()) } }
    // A file holding only the aspect line counts as no signature.
    if (strokes.isEmpty()) null else Signature(strokes, aspect)
} catch (e: Exception) { null }

/**
 * Writes the same format loadSignature reads, with Float.toString for each number. It overwrites
 * any earlier signature, and on failure only the in-memory signature is kept.
 */
private fun saveSignature(ctx: Context, s: Signature) {
    try {
        sigFile(ctx).writeText(
            s.aspect.toString() + "\n" +
                s.strokes.joinToString("\n") { st -> st.joinToString(" ") { "${it.x},${it.y}" } }
        )
    } catch (e: Exception) { /* persistance best-effort */ }
}

@Composable
fun SignScreen(file: File, onClose: () -> Unit, onDone: (File) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The system back gesture leaves the screen without saving, the same as the back arrow.
    BackHandler(onBack = onClose)

    // Opening is redone only when file changes. A PdfHolder constructor failure becomes null and
    // shows the error text instead of the pages.
    val holder = remember(file) { runCatching { PdfHolder(file) }.getOrNull() }
    // Whatever HolderDisposableEffect returns decides what happens when holder changes or the
    // screen leaves composition.
    DisposableEffect(holder) { HolderDisposableEffect(holder) }

    // The single source of annotations for all pages. Each SignPage filters it by page index, and
    // undo pops its last entry.
    val anns = remember { mutableStateListOf<Ann>() }
    var tool by remember { mutableStateOf<Tool?>(null) }
    // Loaded once per composition from disk. Null means the Signature tool opens the pad instead
    // of placing ink.
    var signature by remember { mutableStateOf(loadSignature(ctx)) }
    var stamp by remember { mutableStateOf<StampDef?>(null) }
    var padOpen by remember { mutableStateOf(false) }
    var showStamps by remember { mutableStateOf(false) }
    var textPos by remember { mutableStateOf<Triple<Int, Float, Float>?>(null) } // page,x,y
    // True while the export runs. It disables the save button and shows the dark overlay over the
    // pages.
    var busy by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        AuroraBackground()
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {

            // Barre haut
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Retour", onClose)
                Text(
                    "Signer · ${file.name}",
                    modifier = Modifier.weight(1f),
                    color = SM.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Saving needs an opened PDF and at least one annotation. Otherwise it does
                // nothing or shows a hint.
                GlassButton(
                    "Enregistrer", icon = Icons.Rounded.Check,
                    enabled = !busy,
                    onClick = {
                        if (holder == null) return@GlassButton
                        if (anns.isEmpty()) {
                            // Empty list: there is nothing to export, so a short message is shown
                            // instead.
                            Toast.makeText(ctx, "Ajoute d'abord une signature, un tampon ou un texte", Toast.LENGTH_SHORT).show()
                            return@GlassButton
                        }
                        val list = anns.toList()
                        busy = true
                        scope.launch {
                            // The list is copied before launching, so undo or new placements
                            // during the export do not change what gets written.
                            try {
                                // The export runs off the main thread. The result and any error
                                // come back on the composition scope, where the state and Toast
                                // are touched.
                                val out = withContext(Dispatchers.IO) { exportSignedPdf(ctx, file, holder, list) }
                                busy = false
                                // busy is reset before onDone in both branches, so the button is
                                // usable again if the caller stays on this screen.
                                onDone(out)
                            } catch (e: Throwable) {
                                busy = false
                                Toast.makeText(ctx, "Enregistrement impossible : ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                )
            }

            // The hint follows the active tool; every Tool value and null are covered, so a new
            // Tool value would need a line here.
            val hint = when (tool) {
                Tool.SIGN -> "Touche la page pour placer ta signature."
                Tool.STAMP -> "Touche la page pour poser le tampon."
                Tool.TEXT -> "Touche la page pour écrire du texte."
                Tool.HIGHLIGHT -> "Glisse le doigt sur le texte à surligner."
                null -> "Choisis un outil ci-dessous, puis touche la page."
            }
            Text(
                hint,
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                color = SM.textDim, fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // Pages avec canvas de tap
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Shown when the holder could not be built; the tool bar stays usable but taps
                // have no page to land on.
                if (holder == null) {
                    Text("Impossible d'ouvrir ce PDF (protégé ou endommagé).", Modifier.padding(24.dp), color = SM.textDim)
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // One lazily composed item per page index, so page bitmaps are produced
                        // only for pages scrolled into view.
                        items((0 until holder.pageCount).toList()) { i ->
                            SignPage(holder, i, tool, anns,
                                onPlace = { page, x, y ->
                                    when (tool) {
                                        // With no signature yet, the tap opens the pad and places
                                        // nothing. The user must tap again after validating.
                                        Tool.SIGN -> {
                                            if (signature == null) padOpen = true
                                            else anns.add(InkAnn(page, signature!!.strokes, signature!!.aspect, x, y))
                                        }
                                        // Does nothing if no stamp has been chosen. In practice
                                        // STAMP is only set together with a stamp in the dialog
                                        // below.
                                        Tool.STAMP -> stamp?.let { anns.add(StampAnn(page, it.text, it.color, x, y)) }
                                        // Text is not added directly. The tap position is kept and
                                        // opens the text dialog, which adds the annotation on OK.
                                        Tool.TEXT -> textPos = Triple(page, x, y)
                                        else -> {}
                                    }
                                },
                                onHighlight = { anns.add(it) },
                            )
                        }
                    }
                }
                // Drawn after the list, so it covers the pages. It also sits above them for
                // touches while busy.
                if (busy) {
                    Box(Modifier.matchParentSize().background(ComposeColor(0x99000000)), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = SM.violet)
                    }
                }
            }

            // Barre outils
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping Signature again while it is active, or with no saved signature, opens
                // the pad to draw a new one. Either way the tool becomes SIGN.
                GlassChip("Signature", tool == Tool.SIGN, icon = Icons.Rounded.Draw, onClick = {
                    if (tool == Tool.SIGN || signature == null) padOpen = true
                    tool = Tool.SIGN
                })
                // Only opens the chooser; the tool switches to STAMP when a stamp is picked, so
                // closing the dialog keeps the previous tool.
                GlassChip("Tampon", tool == Tool.STAMP, icon = Icons.Rounded.Verified, onClick = { showStamps = true })
                GlassChip("Texte", tool == Tool.TEXT, icon = Icons.Rounded.TextFields, onClick = { tool = Tool.TEXT })
                GlassChip("Surligner", tool == Tool.HIGHLIGHT, icon = Icons.Rounded.Highlight, onClick = { tool = Tool.HIGHLIGHT })
                // Undo removes the most recent annotation of any kind on any page; with an empty
                // list it does nothing.
                GlassChip("Annuler", false, icon = Icons.AutoMirrored.Rounded.Undo, onClick = { if (anns.isNotEmpty()) anns.removeAt(anns.lastIndex) })
            }

            // A validated signature replaces the current one in memory and on disk. Already placed
            // ink annotations keep the strokes they were created with.
            if (padOpen) SignaturePad(onDismiss = { padOpen = false }, onValid = {
                signature = it; saveSignature(ctx, it)
                padOpen = false
            })

            if (showStamps) {
                AlertDialog(
                    onDismissRequest = { showStamps = false },
                    confirmButton = { TextButton(onClick = { showStamps = false }) { Text("Fermer") } },
                    title = { Text("Choisis un tampon") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Built at each composition of the dialog, so the date stamp always
                            // shows the current day.
                            stampChoices().forEach { s ->
                                GlassChip(s.text, false, onClick = {
                                    stamp = s; tool = Tool.STAMP; showStamps = false
                                })
                            }
                        }
                    },
                    containerColor = SM.sheet,
                )
            }
            // The dialog exists only while a text position is pending; clearing textPos closes it.
            textPos?.let { tp ->
                var value by remember(tp) { mutableStateOf("") }
                // value is remembered per position, so each new tap starts with an empty field. OK
                // adds the trimmed text only if it is not blank, and every button closes the
                // dialog.
                AlertDialog(
                    onDismissRequest = { textPos = null },
                    confirmButton = { TextButton(onClick = { if (value.isNotBlank()) anns.add(TextAnn(tp.first, value.trim(), tp.second, tp.third)); textPos = null }) { Text("OK") } },
                    dismissButton = { TextButton(onClick = { textPos = null }) { Text("Annuler") } },
                    title = { Text("Ajouter du texte") },
                    text = { OutlinedTextField(value = value, onValueChange = { value = it }, label = { Text("Texte") }, singleLine = true) },
                    containerColor = SM.sheet,
                )
            }
        }
    }
}

/**
 * Shows one page with its annotations and turns gestures into normalised page coordinates. It
 * reports placements through onPlace and finished highlights through onHighlight, and never
 * changes anns itself.
 */
@Composable
internal fun SignPage(
    holder: PdfHolder, index: Int, active: Tool?, anns: List<Ann>,
    onPlace: (Int, Float, Float) -> Unit,
    onHighlight: (HlAnn) -> Unit,
) {
    // The page bitmap is rendered on the IO dispatcher. It restarts if the holder or index changes
    // and stays null until ready.
    val bmp = produceState<Bitmap?>(null, holder, index) {
        value = withContext(Dispatchers.IO, signPageBitmapBlock(holder, index))
    }.value
    // While loading, a portrait placeholder with width 0.707 of its height keeps the list layout
    // stable, and nothing is touchable.
    if (bmp == null) {
        Box(Modifier.fillMaxWidth().aspectRatio(0.707f).clip(RoundedCornerShape(8.dp)).background(ComposeColor(0x22FFFFFF)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = SM.violet)
        }
        return
    }
    // Rectangle de surlignage en cours (en pixels)
    val hl = remember { mutableStateOf<Pair<Offset, Offset>?>(null) } // debut, fin
    // The box takes the bitmap's aspect ratio, so its pixel size and the image match. A position
    // normalised against the box is then also normalised against the page. pointerInput is keyed
    // on the tool, so switching tools restarts gesture handling in the other mode.
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height)
            .clip(RoundedCornerShape(8.dp))
            .pointerInput(active) {
                // In highlight mode taps place nothing; only drags count.
                if (active == Tool.HIGHLIGHT) {
                    // Surlignage texte : glisse du premier au dernier point -> un rectangle
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Sizes are at least 1 px so the divisions below never divide by zero.
                        val w = size.width.toFloat().coerceAtLeast(1f); val h = size.height.toFloat().coerceAtLeast(1f)
                        val start = down.position
                        hl.value = start to start
                        while (true) {
                            val ev = awaitPointerEvent()
                            // Only the first pointer is followed; an event with no changes ends
                            // the gesture.
                            val ch = ev.changes.firstOrNull() ?: break
                            // While the finger is down the rectangle's end follows it and the
                            // event is consumed, so the list does not scroll. Lifting the finger
                            // ends the loop.
                            if (ch.pressed) { hl.value = start to ch.position; ch.consume() } else break
                        }
                        hl.value?.let { (a, b) ->
                            val x0 = minOf(a.x, b.x) / w; val x1 = maxOf(a.x, b.x) / w
                            val y0 = minOf(a.y, b.y) / h; val y1 = maxOf(a.y, b.y) / h
                            // Drags narrower than 1% of the width or shorter than 0.5% of the
                            // height are dropped, which also ignores plain taps. On a 1000 × 1414
                            // box, a drag from (100, 200) to (600, 220) gives x 0.1..0.6 and y ≈
                            // 0.141..0.156 and is kept.
                            if ((x1 - x0) > 0.01f && (y1 - y0) > 0.005f) onHighlight(HlAnn(index, x0, y0, x1, y1))
                        }
                        // Clears the preview whether or not a highlight was added.
                        hl.value = null
                    }
                } else {
                    // Tap pour placer sign/tampon/texte
                    detectTapGestures(onTap = { off ->
                        val w = size.width.toFloat().coerceAtLeast(1f); val hgt = size.height.toFloat().coerceAtLeast(1f)
                        onPlace(index, (off.x / w).coerceIn(0f, 1f), (off.y / hgt).coerceIn(0f, 1f))
                    })
                }
            },
    ) {
        // FillWidth matches the width, and since the box already has the bitmap's ratio, the image
        // fills it exactly.
        Image(bitmap = bmp.asImageBitmap(), contentDescription = "Page ${index + 1}",
            modifier = Modifier.matchParentSize(), contentScale = ContentScale.FillWidth)
        // Annotations de cette page
        Canvas(Modifier.matchParentSize()) {
            // Annotations are drawn at the box's current pixel size. Only those with this page's
            // index are passed, so the same list serves every page.
            drawAnns(drawContext.canvas.nativeCanvas, size.width, size.height, anns.filter { it.page == index })
            // rectangle de surlignage en cours
            hl.value?.let { (a, b) ->
                drawRect(
                    color = ComposeColor(0x66FFEB3B),
                    topLeft = Offset(minOf(a.x, b.x), minOf(a.y, b.y)),
                    size = Size(abs(a.x - b.x), abs(a.y - b.y)),
                )
            }
        }
    }
}

/**
 * Dialog for drawing a signature with one finger. It returns strokes normalised to the drawing
 * area, plus that area's height/width ratio.
 */
@Composable
private fun SignaturePad(onDismiss: () -> Unit, onValid: (Signature) -> Unit) {
    // Finished strokes. Each has at least two points because shorter drags are dropped on drag
    // end.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    var cur by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Starts at 1×1 so normalising before the first layout cannot divide by zero.
    var area by remember { mutableStateOf(IntSize(1, 1)) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.clip(RoundedCornerShape(24.dp)).background(SM.sheet).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Dessine ta signature", color = SM.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Box(
                Modifier.fillMaxWidth().height(170.dp).clip(RoundedCornerShape(16.dp)).background(ComposeColor(0xFFF7F4FF))
                    .onSizeChanged { area = it }
                    .pointerInput(Unit) {
                        // Each move builds a new list for cur, which changes the state and redraws
                        // the live stroke. A cancelled drag is thrown away rather than kept.
                        detectDragGestures(
                            onDragStart = { cur = listOf(it) },
                            onDrag = { ch, _ -> ch.consume(); cur = cur + ch.position },
                            onDragEnd = { if (cur.size > 1) strokes.add(cur); cur = emptyList() },
                            onDragCancel = { cur = emptyList() },
                        )
                    },
            ) {
                // Draws the finished strokes plus the one in progress, in pad pixels. Single
                // points are not drawn.
                Canvas(Modifier.matchParentSize()) {
                    (strokes.toList() + listOf(cur)).forEach { s ->
                        if (s.size > 1) {
                            val p = androidx.compose.ui.graphics.Path()
                            s.forEachIndexed { i, pt -> if (i == 0) p.moveTo(pt.x, pt.y) else p.lineTo(pt.x, pt.y) }
                            drawPath(p, ComposeColor(0xFF14246E), style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clears everything drawn so far but keeps the dialog open.
                GlassChip("Effacer", false, onClick = { strokes.clear(); cur = emptyList() })
                GlassChip("Annuler", false, onClick = { onDismiss() })
                // With no stroke of two or more points nothing happens and the dialog stays open.
                // Otherwise the signature is returned and the caller closes the pad.
                GlassChip("Valider", true, icon = Icons.Rounded.Check, onClick = {
                    val valid = strokes.filter { it.size > 1 }
                    if (valid.isNotEmpty()) {
                        // normalise en 0..1 par rapport a la zone de saisie, conserve l'aspect
                        val bw = area.width.toFloat().coerceAtLeast(1f)
                        // Coordinates are normalised to the whole drawing area, not to the
                        // strokes' bounding box, so empty margins in the pad stay in the placed
                        // signature.
                        val bh = area.height.toFloat().coerceAtLeast(1f)
                        // Example: on an 800 × 340 px area, the point (400, 170) becomes (0.5,
                        // 0.5).
                        val normalized = valid.map { s -> s.map { Offset(it.x / bw, it.y / bh) } }
                        // The aspect for that area is 340 / 800 = 0.425. drawAnns multiplies the
                        // placed width by it to get the height, so the shape keeps its
                        // proportions.
                        onValid(Signature(normalized, bh / bw))
                    }
                })
            }
        }
    }
}
