/*
 * Shows a file full screen and picks a body by its extension: PDF pages in a lazy list, a decoded
 * picture, a grid of sheet rows, or text. Each body loads on Dispatchers.IO through produceState,
 * keyed on the file so that a new file restarts loading, and shows a spinner while the value is
 * still null. The top bar has a back arrow, plus Convert and Sign buttons only when their
 * callbacks are non-null. In the PDF body, one remembered gesture task and a graphicsLayer share
 * the zoom, width, offset and tap state, so the whole list is scaled and shifted as one.
 */
package com.welsara.switchme.ui

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.welsara.switchme.data.Converters
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.SheetData
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passing null for onConvert or onSign hides that button. FileUtils.ext lowercases, so "A.PDF" and
 * "a.pdf" both reach PdfBody, and a name without a dot gives "" and falls through to TextBody.
 */
@Composable
fun ViewerScreen(file: File, onClose: () -> Unit, onConvert: (() -> Unit)?, onSign: (() -> Unit)?) {
    // The system back gesture does the same as the arrow button: it calls onClose.
    BackHandler(onBack = onClose)
    val ext = FileUtils.ext(file.name)
    // Plein écran : barres système cachées, rendues à la fermeture.
    val view = LocalView.current
    // Keyed on Unit, so the bars are hidden once when the screen enters composition, not again
    // when the file changes. If the view's context is not an Activity, c is null and nothing is
    // hidden. The value RestoreSystemBars returns is this effect's dispose result.
    DisposableEffect(Unit) {
        val c = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        c?.hide(WindowInsetsCompat.Type.systemBars())
        RestoreSystemBars(c)
    }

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
                    file.name,
                    modifier = Modifier.weight(1f),
                    color = SM.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (onConvert != null) GlassButton("Convertir", icon = null, primary = false, onClick = onConvert)
                if (onSign != null) GlassButton("Signer", icon = null, onClick = onSign)
            }
            // weight(1f) gives the body all the height left below the top bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // The first matching branch wins, so csv and tsv go to the grid, and any
                    // unknown extension is shown as text.
                    ext == "pdf" -> PdfBody(file)
                    ext in Converters.imageExts -> ImageBody(file)
                    ext == "xlsx" || ext == "csv" || ext == "tsv" -> SheetBody(file, ext)
                    else -> TextBody(file, ext)
                }
            }
        }
    }
}

@Composable
private fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = SM.violet) }
}

@Composable
private fun PdfBody(file: File) {
    // Null when the PDF cannot be opened; closed when the file changes or the viewer leaves.
    val holder = remember(file) { runCatching { PdfHolder(file) }.getOrNull() }
    // Keyed on holder, so the effect is disposed and started again whenever remember(file) makes a
    // new holder.
    DisposableEffect(holder) { HolderDisposableEffect(holder) }
    if (holder == null) {
        Text("Impossible d'ouvrir ce PDF (protégé ou endommagé).", Modifier.padding(24.dp), color = SM.textDim)
        return
    }
    val listState = rememberLazyListState()
    // These states live outside the gesture task so that the graphicsLayer below can read scale
    // and offX too. Reading them inside the layer block updates the drawing without recomposing
    // the list.
    val scale = remember { mutableFloatStateOf(1f) }
    val viewW = remember { mutableFloatStateOf(0f) }
    val offX = remember { mutableFloatStateOf(0f) }
    val lastTapTime = remember { mutableLongStateOf(0L) }
    val lastTapX = remember { mutableFloatStateOf(0f) }
    // Remembered without keys, so gestures keep using the same task and the same state objects
    // across recompositions.
    val task = remember { PdfGestureTask(listState, scale, viewW, offX, lastTapTime, lastTapX) }
    // Pages render at the list's width, once it is known.
    val widthPx = viewW.floatValue.toInt()
    LazyColumn(
        Modifier.fillMaxSize().clipToBounds()
            .onSizeChanged { viewW.floatValue = it.width.toFloat() }
            .pointerInput(task) { awaitEachGesture { with(task) { invoke() } } }
            .graphicsLayer { scaleX = scale.floatValue; scaleY = scale.floatValue; translationX = offX.floatValue },
        state = listState,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Until onSizeChanged reports a width, widthPx is 0 and the list has no items. The lambda
        // that PdfItemContent returns is called with the item scope and the page index.
        if (widthPx > 0) items(holder.pageCount) { i -> PdfItemContent(holder, widthPx)(this, i) }
    }
}

@Composable
internal fun PdfPage(holder: PdfHolder, index: Int, widthPx: Int) {
    // The keys only restart the render. The state itself is not keyed, so after a width change the
    // old bitmap stays on screen until the new one arrives. A null result keeps the placeholder
    // shown.
    val bmp = produceState<Bitmap?>(null, holder, index, widthPx) {
        value = withContext(Dispatchers.IO) { PdfPageRenderTask(holder, index, widthPx)() }
    }.value
    if (bmp == null) {
        // Près d'une page A4 portrait (210/297) en attendant le rendu.
        Box(Modifier.fillMaxWidth().aspectRatio(0.707f).clip(RoundedCornerShape(8.dp)).background(Color(0x22FFFFFF)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = SM.violet)
        }
        return
    }
    // The ratio comes from the bitmap, so the box fits the rendered page: a 1000×1414 bitmap gives
    // 0.707.
    Image(bmp.asImageBitmap(), "Page ${index + 1}",
        Modifier.fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height).clip(RoundedCornerShape(8.dp)),
        contentScale = ContentScale.FillWidth)
}

@Composable
private fun ImageBody(file: File) {
    // first = decoding finished, so a failed decode is told apart from one still running.
    val (done, bmp) = produceState<Pair<Boolean, Bitmap?>>(false to null, file) {
        // Both a decoded bitmap and a failed decode set done to true, so (true, null) means the
        // picture cannot be read.
        value = true to withContext(Dispatchers.IO) { ImageDecodeTask(file)() }
    }.value
    when {
        !done -> Loading()
        bmp == null -> Text("Image illisible", Modifier.padding(24.dp), color = SM.textDim)
        else -> Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Image(bmp.asImageBitmap(), file.name,
                Modifier.fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height),
                contentScale = ContentScale.FillWidth)
        }
    }
}

@Composable
private fun SheetBody(file: File, ext: String) {
    val res = produceState<Result<List<SheetData>>?>(null, file) {
        // Only xlsx goes to readXlsxResult; csv and tsv both go to CsvParseTask.
        value = withContext(Dispatchers.IO) { if (ext == "xlsx") readXlsxResult(file) else CsvParseTask(file)() }
    }.value
    // null means loading is still running. A failed Result falls to the message below.
    if (res == null) { Loading(); return }
    val sheets = res.getOrNull()
    if (sheets == null) {
        Text("Lecture impossible : ${res.exceptionOrNull()?.message}", Modifier.padding(24.dp), color = SM.textDim)
        return
    }
    // Grille : défile en largeur d'un bloc, une seule liste pour toutes les feuilles.
    Box(Modifier.fillMaxSize().horizontalScroll(rememberScrollState())) {
        LazyColumn(Modifier.fillMaxHeight(), contentPadding = PaddingValues(10.dp)) {
            for (s in sheets) {
                // Sheet names are shown only when there is more than one sheet.
                if (sheets.size > 1) item {
                    Text(s.name, Modifier.padding(top = 10.dp, bottom = 4.dp), color = SM.violet, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // cols is the cell count of the sheet's longest row, for example 5 for rows of 2
                // and 5 cells. It is passed along with every row.
                val cols = s.rows.maxOfOrNull { it.size } ?: 0
                // Each sheet adds its rows as items of the same list, so the sheets appear one
                // after another.
                items(s.rows.size) { i -> SheetRowContent(s.rows, cols)(this, i) }
            }
        }
    }
}

@Composable
internal fun SheetCell(text: String, w: Int, header: Boolean) {
    // The width is fixed in dp, so cells given the same w line up in columns. Long text is cut to
    // one line with an ellipsis.
    Box(
        Modifier.width(w.dp).border(0.5.dp, Color(0x33FFFFFF))
            .background(if (header) Color(0x66150A28) else Color.Transparent)
            .padding(horizontal = 6.dp, vertical = 4.dp),
    ) {
        Text(text, color = if (header) SM.textDim else SM.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun TextBody(file: File, ext: String) {
    // The text is read on Dispatchers.IO; null means only that reading has not finished.
    val text = produceState<String?>(null, file) {
        value = withContext(Dispatchers.IO) { readViewerText(ext, file) }
    }.value
    if (text == null) { Loading(); return }
    GlassCard(Modifier.fillMaxSize().padding(12.dp)) { TextViewerBody(ext, text)() }
}
