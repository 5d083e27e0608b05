/*
 * Sends or opens app-owned files through system intents, exposing them as content URIs from
 * FileUtils.uriFor. share picks a single-file or multi-file action and a MIME type, and grants
 * read access on every URI. It then tries each requested target package in order before falling
 * back to the system chooser. openExternal hands one file to a viewer. Failures are reported with
 * a short toast rather than thrown.
 */
package com.welsara.switchme.data

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import java.io.File

/**
 * Partage et ouverture de fichiers via les intents système.
 */
object Sharing {

    /**
     * share tries a package list in order and stops at the first one that starts, so the preferred
     * variant goes first.
     */
    val WHATSAPP = listOf("com.whatsapp", "com.whatsapp.w4b")
    val SNAPCHAT = listOf("com.snapchat.android")
    val SMS = listOf("com.google.android.apps.messaging", "com.samsung.android.messaging")

    fun share(ctx: Context, files: List<File>, pkgs: List<String>? = null, mail: Boolean = false) {
        if (files.isEmpty()) return
        val uris = files.map { FileUtils.uriFor(ctx, it) }
        val intent = if (uris.size == 1)
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        intent.type = when {
            mail -> "message/rfc822"
            files.size == 1 -> FileUtils.mimeFor(files[0])
            else -> "*/*"
        }
        if (mail) intent.putExtra(Intent.EXTRA_SUBJECT, files[0].name)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Every URI also goes into the ClipData, so the read-grant flag covers all of them and not
        // just the first.
        intent.clipData = ClipData.newRawUri(files[0].name, uris[0]).also { cd ->
            uris.drop(1).forEach { cd.addItem(ClipData.Item(it)) }
        }
        try {
            // Si une cible précise est demandée (WhatsApp, SMS…), on essaie chaque
            // package connu jusqu'à en trouver un d'installé, sans tout ouvrir.
            if (pkgs != null) {
                for (p in pkgs) {
                    try {
                        ctx.startActivity(Intent(intent).setPackage(p)); return
                    } catch (_: ActivityNotFoundException) {
                    }
                }
                // No listed package could start. After the toast, control falls through to the
                // chooser below instead of returning.
                Toast.makeText(ctx, "Application non installée : choisis une autre option", Toast.LENGTH_SHORT).show()
            }
            ctx.startActivity(Intent.createChooser(intent, "Envoyer via"))
        } catch (e: Exception) {
            Toast.makeText(ctx, "Envoi impossible", Toast.LENGTH_SHORT).show()
        }
    }

    /** Ouvre un fichier dans une application externe (ACTION_VIEW). */
    fun openExternal(ctx: Context, file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileUtils.uriFor(ctx, file), FileUtils.mimeFor(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(ctx, "Aucune application pour ouvrir ce fichier", Toast.LENGTH_SHORT).show()
        }
    }
}
