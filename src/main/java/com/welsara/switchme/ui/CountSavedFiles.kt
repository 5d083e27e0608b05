package com.welsara.switchme.ui

import com.welsara.switchme.data.VaultRepository
import java.io.File

// Enregistre chaque fichier dans le coffre-fort et compte ceux qui ont réussi.
internal suspend fun countSavedFiles(files: List<File>, repo: VaultRepository, cat: String): Int {
    var n = 0
    // A null from saveFile means that file failed; saves run one after another.
    files.forEach { f -> if (repo.saveFile(f, cat) != null) n++ }
    return n
}
