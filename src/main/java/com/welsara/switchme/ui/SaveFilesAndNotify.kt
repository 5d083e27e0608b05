package com.welsara.switchme.ui

import android.content.Context
import android.widget.Toast
import com.welsara.switchme.data.VaultRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Range les fichiers dans le coffre, puis affiche un toast de confirmation. */
internal suspend fun saveFilesAndNotify(
    ctx: Context, files: List<File>, repo: VaultRepository, cat: String, onSaved: () -> Unit
) {
    // Copying runs on the IO dispatcher; the callback and toast below resume on the caller's
    // dispatcher.
    val n = withContext(Dispatchers.IO) { countSavedFiles(files, repo, cat) }
    onSaved()
    Toast.makeText(ctx, "$n fichier(s) rangé(s) dans $cat", Toast.LENGTH_SHORT).show()
}
