/*
 * Shows the repository's saved files as a scrolling list of cards. Tapping a card passes its file
 * to onView, and each card also has share and delete buttons. The list comes from history.list()
 * and is cached by remember, keyed on the local tick and the caller's revision. A delete bumps
 * tick so the cached list is dropped and read again, and the caller changes revision to force the
 * same re-read for changes made outside this screen.
 */
package com.welsara.switchme.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.HistoryRepository
import com.welsara.switchme.data.Sharing
import java.io.File

@Composable
fun HistoryScreen(history: HistoryRepository, revision: Int, onView: (File) -> Unit) {
    val ctx = LocalContext.current
    // Bumped after a delete so the list below is read again
    var tick by remember { mutableIntStateOf(0) }
    // history.list() is skipped on ordinary recompositions; only a new tick or revision value
    // discards the cached list and reads it again.
    val items = remember(tick, revision) { history.list() }

    Column(
        Modifier.fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 170.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SectionTitle("Historique", "Tes dernières conversions et scans")

        // With no files this placeholder card shows and the loop below draws nothing.
        if (items.isEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text("Rien pour l'instant. Lance une conversion depuis l'onglet Accueil, elle apparaîtra ici.",
                    color = SM.textDim, fontSize = 13.sp)
            }
        }
        items.forEach { f ->
            GlassCard(Modifier.fillMaxWidth(), onClick = { onView(f) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The badge gets the extension taken from the file name, not from the file's
                    // contents.
                    FormatBadge(FileUtils.ext(f.name))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(f.name, color = SM.text, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The size is read from disk on every recomposition rather than cached
                        // with the list, and File.length() gives 0 for a file that no longer
                        // exists.
                        Text(FileUtils.formatSize(f.length()), color = SM.textDim, fontSize = 12.sp)
                    }
                    GlassIconButton(Icons.Rounded.Share, "Partager") { Sharing.share(ctx, listOf(f)) }
                    Spacer(Modifier.width(8.dp))
                    // The delete runs before tick++ so that the re-read list no longer contains
                    // this file.
                    GlassIconButton(Icons.Rounded.Delete, "Supprimer") { history.delete(f); tick++ }
                }
            }
        }
    }
}
