package com.welsara.switchme.data

import android.content.Context
import java.io.File

/**
 * Historique des fichiers générés, copiés dans le stockage privé de l'app.
 * Seuls les 40 fichiers les plus récents sont conservés.
 */
class HistoryRepository(ctx: Context) {

    private val dir = File(ctx.filesDir, "history").apply { mkdirs() }

    fun add(files: List<File>) {
        files.forEach { f ->
            try {
                // unique() keeps a same-named earlier copy from being overwritten; a failed copy
                // is skipped so the others still go in.
                f.copyTo(FileUtils.unique(dir, f.name))
            } catch (_: Exception) {
            }
        }
        // list() is newest first, so drop(40) keeps the 40 most recent and deletes the rest.
        list().drop(40).forEach { it.delete() }
    }

    fun list(): List<File> =
        (dir.listFiles() ?: emptyArray())
            .filter { it.isFile }
            .sortedByDescending { it.lastModified() }

    fun delete(f: File) = f.delete()
}
