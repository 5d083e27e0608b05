package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.welsara.switchme.data.VaultFile

@Composable
private fun LazyItemScope.VaultFileItem(
    index: Int,
    items: List<VaultFile>,
    expandedPath: MutableState<String?>,
    onView: (VaultFile) -> Unit,
    ctx: Context,
    exporter: ManagedActivityResultLauncher<String, Uri?>,
    pendingExport: MutableState<VaultFile?>,
    toMove: MutableState<VaultFile?>,
    toDelete: MutableState<VaultFile?>
) {
    val f = items[index]
    // Only one path is stored, so at most one card with a given path is expanded at a time.
    val expanded = expandedPath.value == f.file.absolutePath
    GlassCard(
        Modifier.fillMaxWidth(),
        onClick = { VaultFileToggle(expanded, f, expandedPath) }
    ) {
        // The menu gets the expanded flag, so its contents follow the card's state.
        VaultFileMenu(expanded, f, onView, ctx, exporter, pendingExport, toMove, toDelete)
    }
}
