/*
 * Shows a Compose alert dialog that offers an app update, driven entirely by an UpdateController:
 * it renders only while showDialog is true and a release is present. The confirm button walks
 * through three steps: start the download, then install if this app may request package installs,
 * otherwise open the system screen that grants that right. When that screen returns, the launcher
 * checks the permission again and either installs or shows a toast. While a download runs, both
 * buttons are disabled and tapping outside does not close the dialog.
 */
package com.welsara.switchme.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.UpdateController

@Composable
fun UpdateDialog(updates: UpdateController) {
    val context = LocalContext.current
    // Registered before the early return, so the launcher is set up on every composition and not
    // only while the dialog is visible.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The activity result code is ignored; only the permission state itself decides whether to
        // install.
        if (context.packageManager.canRequestPackageInstalls()) install(updates, context) else Toast.makeText(
            context,
            "Installation non autorisée. Vous pouvez réessayer plus tard.",
            Toast.LENGTH_LONG,
        ).show()
    }
    // Copied into a local so the null check below smart-casts it for use inside the lambdas.
    val release = updates.release
    if (!updates.showDialog || release == null) return

    AlertDialog(
        onDismissRequest = { if (!updates.downloading) updates.showDialog = false },
        containerColor = SM.sheet,
        title = { Text("Mise à jour ${release.name}", color = SM.text) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    release.notes.ifBlank { "Une nouvelle version de Switch-Me est disponible." },
                    color = SM.text,
                )
                Text(
                    "Vos documents restent sur votre téléphone. Android vous demandera de confirmer l'installation.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = SM.textDim,
                )
                // Progress or error text that the controller updates during download.
                Text(updates.status, modifier = Modifier.padding(top = 12.dp), color = SM.text)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !updates.downloading,
                onClick = {
                    if (updates.downloaded == null) updates.download()
                    else if (context.packageManager.canRequestPackageInstalls()) install(updates, context)
                    else try {
                        // The "package:" URI opens this app's own entry in the unknown-sources
                        // settings.
                        permission.launch(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
                        )
                    } catch (_: Exception) {
                        // Reached if starting the settings screen throws, for example when no
                        // activity handles that action.
                        Toast.makeText(
                            context,
                            "Autorisez l'installation depuis Switch-Me dans les réglages Android.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                },
            ) {
                // Order matters: an active download shows its label even if an earlier file
                // exists.
                Text(
                    when {
                        updates.downloading -> "Téléchargement…"
                        updates.downloaded != null -> "Installer"
                        else -> "Télécharger (${FileUtils.formatSize(release.size)})"
                    },
                    color = SM.text,
                )
            }
        },
        dismissButton = {
            TextButton(enabled = !updates.downloading, onClick = { updates.showDialog = false }) {
                Text("Plus tard", color = SM.text)
            }
        },
    )
}

private fun install(controller: UpdateController, context: Context) {
    // Does nothing if no downloaded file is recorded.
    val file = controller.downloaded ?: return
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(FileUtils.uriFor(context, file), "application/vnd.android.package-archive")
                // Without this flag the installer could not read the content URI returned by
                // uriFor.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
        )
    } catch (_: Exception) {
        Toast.makeText(context, "Impossible de lancer l'installation. Réessayez.", Toast.LENGTH_LONG).show()
    }
}
