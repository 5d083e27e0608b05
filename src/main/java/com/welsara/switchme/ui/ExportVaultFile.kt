package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copie le fichier du coffre vers l'emplacement choisi et indique le résultat. */
internal suspend fun exportVaultFile(ctx: Context, f: File, uri: Uri) {
    // The copy runs on the IO dispatcher, and the Toast appears once control returns to the
    // caller's dispatcher.
    val ok = withContext(Dispatchers.IO) { copyVaultFileToUri(ctx, f, uri) }
    Toast.makeText(
        ctx,
        if (ok) "\u2713 " + f.name + " enregistr\u00e9 sur le t\u00e9l\u00e9phone"
        else "Enregistrement impossible",
        Toast.LENGTH_LONG
    ).show()
}
