/*
 * Opens files from the "Lire" bubble and checks that the viewer renders each kind: DOCX text, XLSX
 * cells, PNG pixels and PDF pages. It also checks that the viewer hides the system bars until
 * closed, and that its buttons hand the file on to Switch with a target ready, or to the signing
 * screen for a PDF.
 */
package com.welsara.switchme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowInsetsCompat
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.welsara.switchme.data.Office
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewerTest : AppTest() {
    private fun read(f: File) { click("Lire"); answer(Uri.fromFile(f)) }

    // The home screen stays composed under the viewer: its own button comes last.
    private fun clickInViewer(text: String) { rule.onAllNodesWithText(text).onLast().performClick(); settle() }

    /**
     * A PDF with one blank default-size page.
     */
    private fun pdf(name: String) = file(name, ByteArray(0)).also { f -> PDDocument().use { it.addPage(PDPage()); it.save(f) } }

    @Test fun docxShowsItsText() {
        read(file("lettre.docx", ByteArray(0)).also { Office.textToDocx("Madame, Monsieur", it) })
        waitFor("Madame, Monsieur")
        rule.onNodeWithText("lettre.docx").assertIsDisplayed()
    }

    @Test fun viewerHidesSystemBarsUntilClosed() {
        val bars = WindowInsetsCompat.Type.systemBars()
        // True only when every system bar type is requested visible.
        val shown = { activity.window.insetsController!!.requestedVisibleTypes and bars == bars }
        read(file("mot.txt", "salut".toByteArray()))
        assertFalse(shown())
        rule.onNodeWithContentDescription("Retour").performClick(); settle()
        assertTrue(shown())
    }

    @Test fun xlsxShowsItsCells() {
        // A sheet named "Mars" with a header row and one data row.
        read(file("budget.xlsx", ByteArray(0)).also { Office.writeXlsx(listOf(listOf("Poste", "Montant"), listOf("Loyer", "750")), it, "Mars") })
        waitFor("Loyer")
        rule.onNodeWithText("750").assertIsDisplayed()
    }

    @Test fun imageShowsItsDecodedPixels() {
        read(png("photo.png"))
        until { rule.onAllNodesWithContentDescription("photo.png").fetchSemanticsNodes().isNotEmpty() }
        // Window bounds, the same coordinates as the decor view drawn below.
        val b = rule.onNodeWithContentDescription("photo.png").fetchSemanticsNode().boundsInWindow
        val decor = activity.window.decorView
        // Draws the whole window into a bitmap so the pixels actually displayed can be read.
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        val y = b.center.y.toInt()
        // Samples a quarter of the width in from each side at the vertical centre: red on the
        // left, blue on the right.
        assertEquals(Color.RED, shot.getPixel((b.left + b.width / 4).toInt(), y))
        assertEquals(Color.BLUE, shot.getPixel((b.right - b.width / 4).toInt(), y))
    }

    @Test fun pdfShowsItsPages() {
        read(pdf("plan.pdf"))
        until { rule.onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun convertHandsTheFileToSwitchWithATarget() {
        read(file("notes.csv", "nom;age\nAna;7".toByteArray()))
        waitFor("Ana")
        clickInViewer("Convertir")
        rule.onNodeWithText("notes.csv").assertIsDisplayed()
        // This "Convertir" runs the conversion in Switch; a CSV comes out as notes.xlsx without a
        // target being chosen.
        click("Convertir")
        waitFor("notes.xlsx")
    }

    @Test fun signOpensTheSigningScreenForAPdf() {
        read(pdf("contrat.pdf"))
        clickInViewer("Signer")
        rule.onNodeWithText("Signer · contrat.pdf").assertIsDisplayed()
    }
}
