package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import com.welsara.switchme.data.FileUtils
import java.io.File

/** Copie un fichier vers un URI destination. */
internal suspend fun copyLauncherFile(ctx: Context, file: File, dest: Uri) =
    FileUtils.copyFileToUri(ctx, file, dest)
