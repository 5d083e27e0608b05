package com.welsara.switchme.ui

import android.net.Uri
import com.welsara.switchme.data.VaultRepository

/** Importe les URI choisies dans la catégorie donnée et renvoie le nombre importé. */
internal fun importUris(uris: List<Uri>, repo: VaultRepository, category: String): Int =
    uris.count { repo.importUri(it, category) != null }
