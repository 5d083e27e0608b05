/*
 * Drives the Switch tab end to end: pick a file, choose a target, convert, then read the result in
 * cacheDir/out back with Office. One test also downloads the result through ACTION_CREATE_DOCUMENT
 * and files it in the vault; another checks that a failed conversion shows its message and leaves
 * the button usable.
 */
package com.welsara.switchme

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.welsara.switchme.data.Office
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile

class SwitchTest : AppTest() {
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Switch tab: picks [picked], chooses [target], converts and waits for the end. */
    private fun convert(picked: File, target: String) {
        click("Switch"); tap("Choisir un fichier")
        answer(Uri.fromFile(picked))
        tap(target); tap("Convertir")
        // The run counts as over once a "Convertir" node is present again.
        until { shows("Convertir") }
    }

    @Test fun csvBecomesXlsxWithTheSameCells() {
        // The CSV uses ";" and quotes "a;b", which must stay one cell.
        convert(file("ventes.csv", "nom;prix\npomme;1.5\n\"a;b\";2".toByteArray()), "XLSX")
        rule.onNodeWithText("Conversion terminée ✓").assertIsDisplayed()
        rule.onNodeWithText("ventes.xlsx").assertIsDisplayed()
        assertEquals(listOf(listOf("nom", "prix"), listOf("pomme", "1.5"), listOf("a;b", "2")),
            Office.readXlsx(File(activity.cacheDir, "out/ventes.xlsx")).single().rows)
    }

    @Test fun resultGoesToThePickedUriAndToTheVault() {
        convert(file("notes.txt", "ligne 1\nligne 2".toByteArray()), "DOCX")
        val out = File(activity.cacheDir, "out/notes.docx")
        assertEquals("ligne 1\nligne 2", Office.docxToText(out))

        tap("Télécharger")
        val dest = file("copie.docx", ByteArray(0))
        // answer returns the intent that asked for a destination; dest is the file given back as
        // the user's pick.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(Uri.fromFile(dest)).action)
        // Polled until the destination holds exactly the converted bytes.
        until { dest.readBytes().contentEquals(out.readBytes()) }

        // The category is picked inside the dialog.
        tap("Ranger dans le coffre-fort"); inDialog("Finance")
        until { ShadowToast.getTextOfLatestToast() == "1 fichier(s) rangé(s) dans Finance" }
        assertArrayEquals(out.readBytes(), File(activity.filesDir, "vault/Finance/notes.docx").readBytes())
    }

    @Test fun failedConversionShowsItsMessageAndCanRunAgain() {
        val bad = file("faux.docx", "pas un zip".toByteArray())
        convert(bad, "TXT")
        // The expected message is whatever ZipFile throws for the same bytes, so the JDK's own
        // wording is not written into the test.
        rule.onNodeWithText(runCatching { ZipFile(bad) }.exceptionOrNull()!!.message!!).assertIsDisplayed()
        // After a failure the button is enabled again for a new run.
        rule.onNodeWithText("Convertir").assertIsEnabled()
        assertEquals(false, shows("Conversion terminée ✓"))
    }
}
