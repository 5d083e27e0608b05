package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import com.welsara.switchme.data.FileUtils
import java.io.File

/** Copie le fichier du coffre vers l'emplacement choisi et indique le résultat. */
internal fun copyVaultFileToUri(ctx: Context, f: File, uri: Uri) =
    FileUtils.copyFileToUri(ctx, f, uri)
