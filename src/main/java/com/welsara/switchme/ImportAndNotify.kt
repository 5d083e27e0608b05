/*
 * Imports a list of URIs into the vault repository under one category off the main thread, then
 * increments a version counter, shows a toast with the success count and switches to tab 2.
 */
package com.welsara.switchme

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import com.welsara.switchme.data.VaultRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importAndNotify(
    ctx: Context,
    cat: String,
    list: List<Uri>,
    repo: VaultRepository,
    vaultVersion: MutableIntState,
    tab: MutableIntState
) {
    val ok = withContext(Dispatchers.IO) {
        // A URI counts as imported only when importUri returns non-null.
        list.count { uri -> repo.importUri(uri, cat) != null }
    }
    // Incremented even when no file succeeds.
    vaultVersion.intValue++
    Toast.makeText(ctx, "$ok fichier(s) ajouté(s) au coffre-fort ($cat)", Toast.LENGTH_SHORT).show()
    tab.intValue = 2
}
