/*
 * Provides the delete dialog's confirm button, which deletes through the repository and then
 * resets the shared UI state it was handed.
 */
package com.welsara.switchme.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welsara.switchme.data.VaultFile
import com.welsara.switchme.data.VaultRepository

/** Supprime le fichier, ferme la boîte de confirmation et le panneau. */
@Composable
internal fun DeleteConfirmButton(
    repo: VaultRepository,
    deleting: VaultFile,
    toDelete: MutableState<VaultFile?>,
    expandedPath: MutableState<String?>,
    refresh: MutableIntState
) {
    // Clearing toDelete closes the dialog and clearing expandedPath collapses the card;
    // incrementing refresh gives anything reading it a new value.
    TextButton(
        onClick = {
            repo.delete(deleting); toDelete.value = null
            expandedPath.value = null; refresh.intValue = refresh.intValue + 1
        },
        content = { Text("Supprimer") }
    )
}
