/*
 * Shows the document vault: category filter chips, an import button, and either an empty-state
 * card with a storage-ring illustration or a lazy list of files headed by the same ring. File
 * lists and space totals are read from the repository inside remember blocks keyed on the filter,
 * a local refresh counter and the caller's version. Row actions write to shared state holders
 * (expanded, moving, toDelete, exporting). The dialogs at the end of the composable read those
 * holders, so a non-null value opens the matching dialog and clearing it closes the dialog. An
 * export only works if exporting is set before the exporter launcher runs, because the result
 * callback reads that value.
 */
package com.welsara.switchme.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.VaultFile
import com.welsara.switchme.data.VaultRepository
import com.welsara.switchme.data.categories
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sentinel chip label; when the filter equals it, null is passed to repo.list instead of a
 * category name, and imports ask for a category first.
 */
private const val ALL = "Tous"

@Composable
fun VaultScreen(repo: VaultRepository, version: Int, onView: (File) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the filter survives configuration changes; the other holders below use plain remember,
    // so pending dialogs and the expanded row are reset.
    var filter by rememberSaveable { mutableStateOf(ALL) }
    // Counter used only as a remember key; incrementing it forces the file list, used total and
    // free space to be recomputed.
    val refresh = remember { mutableIntStateOf(0) }
    val expanded = remember { mutableStateOf<String?>(null) }
    var pendingUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    val moving = remember { mutableStateOf<VaultFile?>(null) }
    val toDelete = remember { mutableStateOf<VaultFile?>(null) }
    val exporting = remember { mutableStateOf<File?>(null) }

    // The file to export is taken from exporting and cleared on every result, including a
    // cancelled picker (null uri), so a later export never reuses a stale file.
    val exporter = rememberLauncherForActivityResult(CreateDocByName()) { uri ->
        val file = exporting.value
        exporting.value = null
        if (uri != null && file != null) {
            scope.launch { exportVaultFile(ctx, file, uri) }
        }
    }

    // Re-reads the filtered list whenever the filter, the refresh counter or the external version
    // changes; the read runs during composition, not on a background dispatcher.
    val files = remember(filter, refresh.intValue, version) {
        repo.list(if (filter == ALL) null else filter)
    }
    // Sums sizes across all categories, unlike the header total, which covers only the filtered
    // files.
    val usedTotal = remember(refresh.intValue, version) { repo.list(null).sumOf { it.size } }
    // Usable bytes on the volume holding the app's private files directory, as reported by
    // java.io.File.
    val freeSpace = remember(refresh.intValue, version) { ctx.filesDir.usableSpace }

    // Copies run on the IO dispatcher; the refresh bump and the toast run after withContext
    // returns, back in the composition scope's context, with the count that importUris reports.
    fun importInto(uris: List<Uri>, category: String) {
        scope.launch {
            val count = withContext(Dispatchers.IO) {
                importUris(uris, repo, category)
            }
            refresh.intValue++
            Toast.makeText(ctx, "$count document(s) importé(s) dans $category", Toast.LENGTH_SHORT).show()
        }
    }

    // Import multiple : avec le filtre « Tous », la catégorie est demandée avant l'import.
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // With no category chosen, the URIs are parked in pendingUris, which makes the
            // category picker below appear.
            if (filter == ALL) {
                pendingUris = uris
            } else {
                importInto(uris, filter)
            }
        }
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp).padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Example: three files of 1 KB, 2 KB and 3 KB in the current filter give a 6 KB header
        // total.
        val total = files.sumOf { it.size }
        SectionTitle(
            "Coffre-fort",
            "${files.size} document(s) · ${FileUtils.formatSize(total)} · stocké sur l'appareil",
        )

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Changing the filter also collapses any expanded row, since that row may not be in
            // the new list.
            GlassChip(ALL, filter == ALL, Icons.Rounded.Apps) {
                filter = ALL
                expanded.value = null
            }
            categories.forEach { cat ->
                GlassChip(cat.name, filter == cat.name, cat.icon) {
                    filter = cat.name
                    expanded.value = null
                }
            }
        }

        GlassButton(
            text = if (filter == ALL) "Importer des documents" else "Importer dans « $filter »",
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Rounded.Lock,
        ) {
            // Any MIME type is accepted by the system picker.
            importer.launch(arrayOf("*/*"))
        }

        if (files.isEmpty()) {
            // Scrollable wrapper lets the tall empty-state card scroll on short screens; the
            // bottom padding keeps it clear of content drawn over the lower edge.
            Box(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            ) {
                GlassCard(Modifier.fillMaxWidth().padding(bottom = 150.dp)) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        VaultIllustration(usedTotal, freeSpace)
                    }
                    Text(
                        "Aucun document ici pour l'instant",
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        color = SM.text,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Importe tes fichiers et protège-les grâce à une conversion en toute sécurité.",
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 14.dp),
                        color = SM.textDim,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "${FileUtils.formatSize(usedTotal)} utilisés · ${FileUtils.formatSize(freeSpace)} libres",
                        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
                        color = SM.violet,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    GlassButton(
                        "Importer des documents",
                        Modifier.fillMaxWidth(),
                        Icons.Rounded.FileUpload,
                        false,
                    ) { importer.launch(arrayOf("*/*")) }
                }
            }
        } else {
            // Bottom content padding leaves space under the last row; the storage ring is the
            // first list item, so it scrolls away with the rows.
            LazyColumn(
                contentPadding = PaddingValues(bottom = 140.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { StorageRing(usedTotal, freeSpace, 220.dp) }
                // Rows are keyed by absolute path so their state follows the file across
                // refreshes; LazyColumn throws if two entries share a key, so paths must be unique
                // within the list.
                items(files.size, key = { files[it].file.absolutePath }) { i ->
                    VaultFileItem(i, files, expanded, onView, ctx, exporter, exporting, moving, toDelete)
                }
            }
        }
    }

    // The picker stays open while URIs are pending; onPick clears them before importing, and the
    // import still gets them through the captured uris value.
    pendingUris.takeIf { it.isNotEmpty() }?.let { uris ->
        CategoryPickerDialog(
            title = "Ranger dans…",
            onPick = { cat ->
                pendingUris = emptyList()
                importInto(uris, cat)
            },
            onDismiss = { pendingUris = emptyList() },
        )
    }

    // The move picker hides the file's current category.
    moving.value?.let { vf ->
        CategoryPickerDialog(
            title = "Déplacer vers…",
            exclude = vf.category,
            onPick = { cat ->
                moving.value = null
                scope.launch {
                    moveVaultFile(ctx, cat, repo, vf, expanded, refresh)
                }
            },
            onDismiss = { moving.value = null },
        )
    }

    // Confirm-dialog contents for deletion; the confirm action itself is delegated to
    // DeleteConfirmButton along with the state it needs to reset.
    toDelete.value?.let { vf ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            confirmButton = { DeleteConfirmButton(repo, vf, toDelete, expanded, refresh) },
            dismissButton = { TextButton(onClick = { toDelete.value = null }) { Text("Annuler") } },
            title = { Text("Supprimer ce document ?") },
            text = {
                Text(
                    "« ${vf.name} » sera supprimé définitivement de l'appareil.",
                    color = SM.textDim,
                )
            },
            containerColor = SM.sheet,
        )
    }
}

/** Anneau de remplissage (espace utilisé / libre) avec gradient. */
@Composable
private fun StorageRing(used: Long, free: Long, diameter: Dp) {
    // Fraction of the ring to fill: used 1 GB and free 3 GB give 0.25, which draws a 90 degree
    // arc; a total of zero yields 0 rather than dividing by zero.
    val total = used + free
    val fraction = if (total > 0) (used.toFloat() / total) else 0f
    Canvas(Modifier.size(diameter)) {
        // Stroke is 11 percent of the diameter, so 220 dp gives about 24.2 dp.
        val stroke = diameter.toPx() * 0.11f
        // Arcs are stroked on their centre line, so offsetting by half the stroke and shrinking
        // the bounds by a full stroke keeps the ring inside the canvas.
        val inset = stroke / 2
        val rect = Size(size.width - stroke, size.height - stroke)
        // Piste.
        drawArc(
            color = Color(0x40FFFFFF),
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = rect,
            style = Stroke(width = stroke),
        )
        // Remplissage dégradé.
        drawArc(
            brush = Brush.sweepGradient(
                listOf(SM.violet, SM.purpleBright, Color(0xFF4F7BFF), SM.violet),
            ),
            startAngle = -90f,
            sweepAngle = (360f * fraction).coerceAtLeast(4f),
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = rect,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

/** Case-dossier avec tuiles de format flottantes. */
@Composable
private fun VaultIllustration(used: Long, free: Long) {
    // The 230 dp box is slightly larger than the 220 dp ring, and the badges are placed by offsets
    // from its centre.
    Box(Modifier.size(230.dp), contentAlignment = Alignment.Center) {
        StorageRing(used, free, 220.dp)
        // Case-dossier au centre.
        Box(
            Modifier
                .size(118.dp)
                .glass(RoundedCornerShape(34.dp), Color(0x667C4DFF)),
            contentAlignment = Alignment.Center,
        ) {
            // The folder and the lock are stacked in the same centred box; the lock is nudged 6 dp
            // down to sit on the folder body.
            Icon(Icons.Rounded.Folder, null, Modifier.size(78.dp), tint = Color(0xE6FFFFFF))
            Icon(Icons.Rounded.Lock, null, Modifier.size(30.dp).offset(y = 6.dp), tint = SM.purpleDeep)
        }
        // Tuiles de format flottantes.
        Box(Modifier.offset(x = (-86).dp, y = (-50).dp)) { FormatBadge("pdf", 46.dp) }
        // The offsets place the badges left and right of the ring at different heights; a negative
        // y moves a badge up.
        Box(Modifier.offset(x = (-92).dp, y = 44.dp)) { FormatBadge("docx", 44.dp) }
        Box(Modifier.offset(x = 86.dp, y = (-62).dp)) { FormatBadge("xlsx", 44.dp) }
        Box(Modifier.offset(x = 94.dp, y = 22.dp)) { FormatBadge("jpg", 44.dp) }
    }
}
