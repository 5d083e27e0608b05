/*
 * A two-button menu that opens the system document picker with no MIME filter, one button for a
 * single file and one for several. The launchers and the showPlus flag belong to the caller, which
 * also handles the picked URIs.
 */
package com.welsara.switchme

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

@Composable
fun ImportButtons(
    pickAny: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pickImport: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    showPlus: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Hides the menu before launching the picker. This launcher yields one Uri or null.
        TextButton(
            onClick = {
                showPlus.value = false
                pickAny.launch(arrayOf("*/*"))
            },
            content = { Text("Importer un fichier unique") }
        )
        // Same flow as the single-file button, but this launcher yields a list of URIs.
        TextButton(
            onClick = {
                showPlus.value = false
                pickImport.launch(arrayOf("*/*"))
            },
            content = { Text("Importer plusieurs fichiers") }
        )
    }
}
