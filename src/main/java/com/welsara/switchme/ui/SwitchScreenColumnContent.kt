/*
 * Shows the finished conversion results and the actions on them: one row per file in st.results,
 * then buttons to read, download, store in the vault and share. Nothing here writes files itself;
 * each action hands off to what the parent passes in. Reading goes through onView, downloads
 * through the save launchers, and storing by setting showSavePicker. pendingSave is filled just
 * before a single-file save picker opens.
 */
package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Lock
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
import java.io.File

/**
 * Contenu en colonne — lecture/téléchargement/classement/partage des fichiers
 * produits par la conversion. Les lanceurs SAF sont reçus de l'écran parent
 * (ils vivent dans SwitchScreen).
 */
@Composable
fun ColumnScope.SwitchScreenColumnContent(
    st: SwitchState,
    onView: (File) -> Unit,
    savePdf: ManagedActivityResultLauncher<String, Uri?>,
    saveDocx: ManagedActivityResultLauncher<String, Uri?>,
    saveXlsx: ManagedActivityResultLauncher<String, Uri?>,
    saveCsv: ManagedActivityResultLauncher<String, Uri?>,
    savePng: ManagedActivityResultLauncher<String, Uri?>,
    saveTxt: ManagedActivityResultLauncher<String, Uri?>,
    ctx: Context,
    saveTree: ManagedActivityResultLauncher<Uri?, Uri?>,
    pendingSave: MutableState<File?>,
    showSavePicker: MutableState<Boolean>
) {
    Text(
        "Conversion terminée ✓",
        color = SM.text,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(10.dp))
    // Each row shows the extension badge, the name cut to two lines, and the size read from disk
    // with f.length(). Tapping anywhere on the row opens that file.
    st.results.forEach { f ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onView(f) }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FormatBadge(FileUtils.ext(f.name), 34.dp)
            Spacer(Modifier.width(10.dp))
            Text(f.name, color = SM.text, fontSize = 14.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(FileUtils.formatSize(f.length()), color = SM.textDim, fontSize = 12.sp)
        }
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Opens only the first result, even when the conversion produced several files.
        GlassButton("Lire", Modifier.weight(1f), Icons.Rounded.Visibility, false) { onView(st.results.first()) }
        GlassButton("Télécharger", Modifier.weight(1f), Icons.Rounded.Download, false) {
            // Téléchargement : 1 fichier → le système demande OÙ l'enregistrer
            // (sélecteur), 2+ fichiers → choix d'un dossier (SAF) pour tout
            // enregistrer d'un coup.
            val list = st.results
            // Exactly one file takes the per-file picker. Any other count, including zero, falls
            // to the folder branch.
            if (list.size == 1) {
                val f = list[0]
                // The file is recorded in pendingSave before the picker opens, so it is already
                // set whenever the picker returns.
                pendingSave.value = f
                // The launcher is chosen by extension, and the file name goes in as the launch
                // input. For example, "report.xlsx" goes to saveXlsx, while an unlisted extension
                // such as "md" falls through to saveTxt.
                when (FileUtils.ext(f.name)) {
                    "docx" -> saveDocx.launch(f.name)
                    "csv" -> saveCsv.launch(f.name)
                    "pdf" -> savePdf.launch(f.name)
                    "png" -> savePng.launch(f.name)
                    "xlsx" -> saveXlsx.launch(f.name)
                    else -> saveTxt.launch(f.name)
                }
            } else {
                // The toast shows before the folder picker because the system tree picker shows no
                // prompt of its own.
                Toast.makeText(ctx, "Choisis le dossier de destination", Toast.LENGTH_SHORT).show()
                // The tree picker takes a null starting location.
                saveTree.launch(null)
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    // Ranger dans le coffre-fort → choix du classement.
    GlassButton(
        "Ranger dans le coffre-fort",
        Modifier.fillMaxWidth(),
        Icons.Rounded.Lock
    ) { showSavePicker.value = true }
    Spacer(Modifier.height(16.dp))
    Text(
        "Envoyer",
        color = SM.textDim,
        fontSize = 13.sp,
        modifier = Modifier.padding(bottom = 8.dp)
    )
    // Sharing gets the whole result list, unlike the read button.
    ShareRow(st.results)
}
