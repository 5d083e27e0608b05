package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.welsara.switchme.data.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Enregistre les fichiers dans l'arborescence choisie, puis affiche un toast de confirmation. */
internal suspend fun saveTreeAndNotify(ctx: Context, files: List<File>, tree: Uri) {
    val n = withContext(Dispatchers.IO) { FileUtils.copyFilesToTree(ctx, files, tree) }
    // A count of zero shows the failure message; any positive count is reported as saved, even if
    // fewer than all files.
    Toast.makeText(ctx, if (n > 0) "✓ $n fichier(s) enregistré(s)" else "Enregistrement impossible", Toast.LENGTH_LONG).show()
}
