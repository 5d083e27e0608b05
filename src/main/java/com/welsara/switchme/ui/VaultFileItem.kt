/*
 * Renders one vault file as a lazy-list card; a click toggles which card is expanded through a
 * shared path, and VaultFileRowContent builds the body from the state passed down.
 */
package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.welsara.switchme.data.VaultFile
import java.io.File

@Composable
internal fun LazyItemScope.VaultFileItem(
    index: Int,
    items: List<VaultFile>,
    expandedPath: MutableState<String?>,
    onView: (File) -> Unit,
    ctx: Context,
    exporter: ManagedActivityResultLauncher<Pair<String, String>, Uri?>,
    pendingExport: MutableState<File?>,
    toMove: MutableState<VaultFile?>,
    toDelete: MutableState<VaultFile?>
) {
    val f = items[index]
    // One shared path means at most one card is expanded; matching by path rather than by index
    // survives list reordering.
    val expanded = expandedPath.value == f.file.absolutePath
    GlassCard(
        Modifier.fillMaxWidth(),
        onClick = { toggleVaultFile(expanded, f, expandedPath) }
    ) {
        VaultFileMenu(expanded, f, onView, ctx, exporter, pendingExport, toMove, toDelete)
    }
}

/** Ouvre la carte, ou la referme si elle l'était déjà. */
private fun toggleVaultFile(expanded: Boolean, f: VaultFile, expandedPath: MutableState<String?>) {
    // Clicking the open card stores null; clicking another card replaces the path, which closes
    // the previous one.
    expandedPath.value = if (expanded) null else f.file.absolutePath
}

@Composable
private fun ColumnScope.VaultFileMenu(
    expanded: Boolean,
    f: VaultFile,
    onView: (File) -> Unit,
    ctx: Context,
    exporter: ManagedActivityResultLauncher<Pair<String, String>, Uri?>,
    pendingExport: MutableState<File?>,
    toMove: MutableState<VaultFile?>,
    toDelete: MutableState<VaultFile?>
) {
    // with makes the row content the receiver, so its Content member is invoked within this
    // column.
    with(VaultFileRowContent(expanded, f, onView, ctx, exporter, pendingExport, toMove, toDelete)) { Content() }
}
