/*
 * Stores user files under one private folder per category and lists, imports, copies, moves and
 * deletes them. Every access goes through dir, which creates the category folder if needed. Every
 * write goes through FileUtils.unique, so an existing name is never overwritten. Failures in
 * import, save and move are swallowed and reported as null or false.
 */
package com.welsara.switchme.data

import android.content.Context
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.Work
import androidx.compose.ui.graphics.vector.ImageVector
import java.io.File

/**
 * Coffre-fort local : fichiers rangés par catégorie dans le stockage privé de l'app.
 */
class VaultRepository(private val ctx: Context) {

    private val root = File(ctx.filesDir, "vault").apply { mkdirs() }

    /**
     * Called on every access, so listing all categories also creates any category folder that is
     * still missing.
     */
    private fun dir(category: String) = File(root, category).apply { mkdirs() }

    fun list(category: String?): List<VaultFile> {
        // A null category lists every entry of categories, newest first across all of them.
        // Folders not named in that list are never read.
        val cats = if (category == null) categories.map { it.name } else listOf(category)
        return cats.flatMap { c ->
            (dir(c).listFiles() ?: emptyArray()).filter { it.isFile }.map { VaultFile(it, c) }
        }.sortedByDescending { it.modified }
    }

    /** Importe un fichier externe (SAF), renvoie le fichier coffre ou null. */
    fun importUri(uri: Uri, category: String): VaultFile? = try {
        val name = FileUtils.displayName(ctx, uri)
        val target = FileUtils.unique(dir(category), name)
        FileUtils.copyUriTo(ctx, uri, target)
        VaultFile(target, category)
    } catch (e: Exception) {
        null
    }

    /** Copie un fichier dans le coffre, renvoie la copie ou null. */
    fun saveFile(src: File, category: String): VaultFile? = try {
        val target = FileUtils.unique(dir(category), src.name)
        src.copyTo(target)
        VaultFile(target, category)
    } catch (e: Exception) {
        null
    }

    fun delete(vf: VaultFile) = vf.file.delete()

    /**
     * Moves by copying, then deleting the source. A failed copy returns false and leaves the
     * original in place.
     */
    fun move(vf: VaultFile, category: String): Boolean = try {
        val target = FileUtils.unique(dir(category), vf.file.name)
        vf.file.copyTo(target)
        vf.file.delete()
        true
    } catch (e: Exception) {
        false
    }
}

/** Catégorie du coffre : un nom et une icône. */
data class Category(val name: String, val icon: ImageVector)

/**
 * Fixed set of categories. Each name is also the folder name under the vault root, so renaming one
 * hides its existing files from list.
 */
val categories = listOf(
    Category("Famille", Icons.Rounded.FamilyRestroom),
    Category("Perso", Icons.Rounded.Person),
    Category("Enfants", Icons.Rounded.ChildCare),
    Category("Médecin", Icons.Rounded.MedicalServices),
    Category("Travail", Icons.Rounded.Work),
    Category("Finance", Icons.Rounded.AccountBalance),
    Category("Budget", Icons.Rounded.Savings),
    Category("Société", Icons.Rounded.Business),
    Category("Autres", Icons.Rounded.Folder),
)
