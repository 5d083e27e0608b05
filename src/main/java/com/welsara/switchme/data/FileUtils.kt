package com.welsara.switchme.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/** Noms, copies, types MIME et tailles des fichiers. */
object FileUtils {

    /** Extension en minuscules, sans le point ; "" s'il n'y en a pas. */
    fun ext(name: String): String = name.substringAfterLast('/').substringAfterLast('.', "").lowercase()

    /** Nom sans l'extension. */
    fun baseName(name: String): String = name.substringBeforeLast('.')

    /** Nom affiché par le fournisseur, sinon le dernier segment du chemin. */
    fun displayName(ctx: Context, uri: Uri): String {
        val provided = try {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
        // Only the last segment is kept, so a name never points outside the folder it is copied to.
        val name = (provided?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "").substringAfterLast('/')
        return name.ifBlank { "fichier" }
    }

    /** Nom affiché, complété d'une extension déduite du type MIME s'il n'en a pas. */
    fun nameWithExt(ctx: Context, uri: Uri): String {
        val name = displayName(ctx, uri)
        if (ext(name).isNotEmpty()) return name
        val guessed = ctx.contentResolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        return if (guessed != null) "$name.$guessed" else name
    }

    /** Fichier libre dans [dir] : "a.pdf", puis "a (1).pdf", "a (2).pdf"… */
    fun unique(dir: File, name: String): File {
        val base = baseName(name)
        val suffix = name.substring(base.length)
        var f = File(dir, name)
        var i = 1
        while (f.exists()) f = File(dir, "$base (${i++})$suffix")
        return f
    }

    /** Remplace les caractères interdits dans un nom de fichier. */
    fun sanitize(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_").trim()

    /** Copie le contenu de [uri] dans [file]. */
    fun copyUriTo(ctx: Context, uri: Uri, file: File) {
        val input = ctx.contentResolver.openInputStream(uri) ?: error("Impossible de lire le fichier")
        input.use { i -> file.outputStream().use { i.copyTo(it) } }
    }

    /** Copie [uri] dans le cache de lecture sous le nom [name] et renvoie le fichier. */
    fun copyToViewCache(ctx: Context, uri: Uri, name: String): File {
        val dir = File(ctx.cacheDir, "view").apply { mkdirs() }
        val out = File(dir, File(name).name.ifBlank { "fichier" })
        // Copied through a temp file: the Uri may be this very cache file (a viewed file sent to Switch).
        val tmp = File.createTempFile("copy", ".part", dir)
        try {
            copyUriTo(ctx, uri, tmp)
            if (!tmp.renameTo(out)) error("Impossible de copier le fichier")
        } finally {
            tmp.delete()
        }
        return out
    }

    /** Copie [file] vers [uri] ; false en cas d'échec. */
    fun copyFileToUri(ctx: Context, file: File, uri: Uri): Boolean = try {
        ctx.contentResolver.openOutputStream(uri, "wt")?.use { out -> file.inputStream().use { it.copyTo(out) } } != null
    } catch (e: Exception) {
        false
    }

    /** Crée chaque fichier dans le dossier choisi (SAF) ; renvoie le nombre de fichiers copiés. */
    fun copyFilesToTree(ctx: Context, files: List<File>, treeUri: Uri): Int {
        val dir = try {
            DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        } catch (e: Exception) {
            return 0
        }
        return files.count { f ->
            try {
                // The provider renames on a clash ("a (1).pdf"), so nothing is overwritten.
                val doc = DocumentsContract.createDocument(ctx.contentResolver, dir, mimeFor(f), f.name)
                doc != null && copyFileToUri(ctx, f, doc)
            } catch (e: Exception) {
                false
            }
        }
    }

    /** Type MIME d'après l'extension. */
    fun mimeFor(file: File): String {
        val e = ext(file.name)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(e) ?: when (e) {
            "pdf" -> "application/pdf"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "csv" -> "text/csv"
            "tsv" -> "text/tab-separated-values"
            "txt", "md", "log" -> "text/plain"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
    }

    /** Uri content:// partageable du fichier (FileProvider). */
    fun uriFor(ctx: Context, file: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)

    /** Taille lisible : "512 o", "1,5 Ko", "12,3 Mo", "1,2 Go". */
    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes o"
        var v = bytes / 1024.0
        var unit = "Ko"
        for (next in listOf("Mo", "Go")) {
            if (v < 1024) break
            v /= 1024; unit = next
        }
        return String.format(Locale.FRANCE, "%.1f %s", v, unit)
    }
}
