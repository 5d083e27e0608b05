/*
 * Moves a file to another category on the IO dispatcher, then collapses its card, bumps the
 * refresh counter and shows a toast.
 */
package com.welsara.switchme.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welsara.switchme.data.VaultFile
import com.welsara.switchme.data.VaultRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Déplace un fichier vers une autre catégorie et referme le panneau. */
internal suspend fun moveVaultFile(
    ctx: Context,
    cat: String,
    repo: VaultRepository,
    moving: VaultFile,
    expandedPath: MutableState<String?>,
    refresh: MutableIntState,
) {
    // The action's Boolean result picks the toast message below.
    val ok = withContext(Dispatchers.IO) { MoveFileAction(repo, moving, cat)(this) }
    // Runs whether or not the move succeeded, back on the caller's context.
    expandedPath.value = null
    refresh.intValue = refresh.intValue + 1
    Toast.makeText(
        ctx,
        if (ok) "D\u00e9plac\u00e9 vers " + cat
        else "D\u00e9placement impossible",
        Toast.LENGTH_SHORT
    ).show()
}
