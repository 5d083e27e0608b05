/*
 * Adds tap helpers that click through the semantics action, so nodes that are scrolled aside or
 * covered still respond, and tests the vault: import with a category choice, the filter chips, the
 * byte totals, opening, mailing, reading, moving, deleting after confirmation and exporting. Files
 * live under filesDir/vault/<category>; openOne imports a file into "Travail" and expands its card
 * so the other tests start from there.
 */
package com.welsara.switchme

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Clicks [node] through its click action: a chip scrolled aside or under the floating bar still answers. */
fun AppTest.tap(node: SemanticsNodeInteraction) { node.performSemanticsAction(SemanticsActions.OnClick); settle() }
/**
 * Clicks the first node carrying the text.
 */
fun AppTest.tap(text: String) = tap(rule.onAllNodesWithText(text).onFirst())

/** Clicks [text] inside the open dialog (the screen behind may show the same text). */
fun AppTest.inDialog(text: String) = tap(rule.onNode(hasText(text) and hasAnyAncestor(isDialog())))

class VaultTest : AppTest() {
    private fun vault(cat: String) = File(activity.filesDir, "vault/$cat")

    /** Coffre tab, "Travail" filter, one file imported there, its card expanded. */
    private fun openOne(name: String = "note.txt"): File {
        // With the "Travail" filter on, the import goes there without asking for a category.
        click("Coffre"); tap("Travail")
        tap("Importer dans « Travail »")
        answer(Uri.fromFile(file(name, "bonjour".toByteArray())))
        // The toast is the sign the import is done.
        until { ShadowToast.getTextOfLatestToast() == "1 document(s) importé(s) dans Travail" }
        tap(name)
        return vault("Travail").resolve(name)
    }

    @Test fun importAsksCategoryListsFiltersAndExpands() {
        click("Coffre"); tap("Importer des documents")
        answer(Uri.fromFile(file("a.txt", "bonjour".toByteArray())), Uri.fromFile(file("b.csv", "x,y".toByteArray())))
        inDialog("Travail")
        until { ShadowToast.getTextOfLatestToast() == "2 document(s) importé(s) dans Travail" }
        // 10 bytes: "bonjour" is 7 and "x,y" is 3.
        rule.onNodeWithText("2 document(s) · 10 o · stocké sur l'appareil").assertIsDisplayed()
        rule.onNodeWithText("b.csv").assertIsDisplayed()

        tap("Perso")
        rule.onNodeWithText("Aucun document ici pour l'instant").assertIsDisplayed()
        // Under an empty "Perso" filter the usage figure still reads 10 o, so it counts every
        // category.
        rule.onNodeWithText("10 o utilisés", substring = true).assertIsDisplayed()
        tap("Travail")

        tap("a.txt"); tap("Ouvrir avec…")
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The file is opened through the app's FileProvider authority rather than as a file URI.
        assertEquals("com.welsara.switchme.fileprovider", open.data!!.authority)
        tap("Mail")
        // "Mail" goes through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        tap("Lire")
        rule.onNodeWithContentDescription("Retour").assertIsDisplayed()
        // The reader shows the content, matched as a substring.
        until { rule.onAllNodes(hasText("bonjour", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun moveGoesToChosenCategory() {
        val f = openOne()
        tap("Déplacer"); inDialog("Perso")
        until { ShadowToast.getTextOfLatestToast() == "Déplacé vers Perso" }
        assertTrue(vault("Perso").resolve("note.txt").exists())
        // Moving removes the file from its old category.
        assertFalse(f.exists())
        rule.onNodeWithText("Aucun document ici pour l'instant").assertIsDisplayed()
    }

    @Test fun deleteAfterConfirmation() {
        val f = openOne()
        tap("Supprimer")
        // The first "Supprimer" only opens the confirmation; the file stays until the dialog's
        // button is clicked.
        assertTrue(f.exists())
        inDialog("Supprimer")
        assertFalse(f.exists())
        rule.onNodeWithText("Aucun document ici pour l'instant").assertIsDisplayed()
    }

    @Test fun exportWritesToPickedUri() {
        openOne("rapport.txt")
        tap("Enregistrer sur le tel")
        val dest = file("copie.txt", ByteArray(0))
        // The destination request suggests the vault file's own name as its title.
        assertEquals("rapport.txt", answer(Uri.fromFile(dest)).getStringExtra(Intent.EXTRA_TITLE))
        until { dest.readText() == "bonjour" }
    }
}
