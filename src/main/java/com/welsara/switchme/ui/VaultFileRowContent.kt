/*
 * Renders one vault file's card body in Compose: a header with a format badge, the name and a
 * metadata line, then, only when expanded, a horizontally scrolling row of five action chips and a
 * share row. The class just holds the item, callbacks and state holders handed in by its caller,
 * and each chip delegates to a private top-level helper. Viewing and opening with another app act
 * at once. Exporting records the file in pendingExport and then launches the exporter. Moving and
 * deleting only store the item in shared state, and nothing here performs the move or the
 * deletion.
 */
package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DriveFileMove
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.Sharing
import com.welsara.switchme.data.VaultFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Card content for one vault file: a header row, plus action chips and sharing when expanded. */
internal class VaultFileRowContent(
    private val expanded: Boolean,
    private val item: VaultFile,
    private val onView: (File) -> Unit,
    private val context: Context,
    private val exporter: ManagedActivityResultLauncher<Pair<String, String>, Uri?>,
    private val pendingExport: MutableState<File?>,
    private val toMove: MutableState<VaultFile?>,
    private val toDelete: MutableState<VaultFile?>,
) {

    /**
     * Declared as a ColumnScope extension so the caller must invoke it inside a Column, and the
     * header row and expanded section then stack vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FormatBadge(FileUtils.ext(item.name), 44.dp)
            Spacer(Modifier.width(12.dp))
            // The weight makes the text column take the width left after the 44dp badge and 12dp
            // spacer, so long names wrap and then ellipsize instead of pushing the row wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    item.name,
                    color = SM.text,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Builds "category · size · date", where Date reads item.modified as epoch
                // milliseconds and the date is always shown day/month/year with French locale
                // rules, whatever the device locale.
                Text(
                    "${item.category} · ${FileUtils.formatSize(item.size)} · ${
                        SimpleDateFormat(
                            "dd/MM/yyyy",
                            Locale.FRANCE
                        ).format(Date(item.modified))
                    }",
                    color = SM.textDim,
                    fontSize = 12.sp
                )
            }
        }

        // When collapsed, the card shows only the header row above.
        if (expanded) {
            Spacer(Modifier.height(12.dp))
            // Horizontal scrolling lets the five chips run past the card's width on narrow screens
            // instead of being squeezed.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only this chip is drawn as selected.
                GlassChip("Lire", selected = true, icon = Icons.Rounded.Visibility, onClick = {
                    viewAction(onView, item)
                })
                GlassChip(
                    "Ouvrir avec…",
                    selected = false,
                    icon = Icons.Rounded.OpenInNew,
                    onClick = { openWithAction(context, item) })
                GlassChip(
                    "Enregistrer sur le tel",
                    selected = false,
                    icon = Icons.Rounded.Download,
                    onClick = { exportAction(item, exporter, pendingExport) })
                GlassChip("Déplacer", selected = false, icon = Icons.Rounded.DriveFileMove, onClick = {
                    moveAction(item, toMove)
                })
                GlassChip("Supprimer", selected = false, icon = Icons.Rounded.Delete, onClick = {
                    deleteAction(item, toDelete)
                })
            }
            Spacer(Modifier.height(10.dp))
            // The share row gets a one-element list holding just this item's file.
            ShareRow(listOf(item.file))
        }
    }
}

private fun viewAction(onView: (File) -> Unit, item: VaultFile) = onView(item.file)

private fun openWithAction(context: Context, item: VaultFile) = Sharing.openExternal(context, item.file)

/** Retient le fichier, puis demande où l'enregistrer sous son nom. */
private fun exportAction(
    item: VaultFile,
    exporter: ManagedActivityResultLauncher<Pair<String, String>, Uri?>,
    pendingExport: MutableState<File?>,
) {
    // The file is stored before launch, so pendingExport already holds it when the launcher
    // starts.
    pendingExport.value = item.file
    // The launcher input pairs the file's own name with the MIME type derived from the file.
    exporter.launch(item.name to FileUtils.mimeFor(item.file))
}

/**
 * Only sets shared state; whatever observes toMove decides what happens next.
 */
private fun moveAction(item: VaultFile, toMove: MutableState<VaultFile?>) {
    toMove.value = item
}

/**
 * Only marks the item; nothing is deleted here.
 */
private fun deleteAction(item: VaultFile, toDelete: MutableState<VaultFile?>) {
    toDelete.value = item
}
