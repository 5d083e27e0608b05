/*
 * Exercises the PDF signing screen on a 720 × 1100 dp screen. openPdf builds a one-page PDF with
 * pdfbox and opens it from the "Signer" bubble; the tests then place a drawn signature, a stamp, a
 * text and a highlight, undo one stamp, save, and check pixels of the rendered result with ink.
 * The drawn signature is kept in filesDir/signature.txt, which lets a later signing screen skip
 * the pad. A saved result lands in cacheDir/scans with "_signé" added to its name, as well as in
 * history.
 */
package com.welsara.switchme

import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.swipe
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.welsara.switchme.ui.PdfHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

// Wide enough for the whole tool row, tall enough for a whole page
@Config(qualifiers = "w720dp-h1100dp")
class SignTest : AppTest() {
    /** A one-page PDF with a line of text at its top, opened from the home bubble "Signer". */
    private fun openPdf(name: String): File {
        // Must run before pdfbox builds a page with one of its standard fonts.
        PDFBoxResourceLoader.init(activity)
        val f = file(name, ByteArrayOutputStream().also { o -> PDDocument().use { doc ->
            val p = PDPage().also(doc::addPage)
            PDPageContentStream(doc, p).use {
                // PDF coordinates start at the bottom left, so (72, 700) on the default 792 pt
                // tall page puts the line near the top.
                it.beginText(); it.setFont(PDType1Font.HELVETICA, 24f); it.newLineAtOffset(72f, 700f)
                it.showText("Contrat de location"); it.endText()
            }
            doc.save(o)
        } }.toByteArray())
        click("Signer")
        answer(Uri.fromFile(f))
        // Waits until the first page has been rendered and is exposed as "Page 1".
        until { rule.onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() }
        return f
    }

    /** Waits for the signing screen to close on its result, shown by the Switch tab ("Lire"). */
    private fun saved(name: String) {
        // The signing screen's title disappears, then exactly one "Lire" shows that the Switch tab
        // holds the result.
        until { rule.onAllNodesWithText("Signer · $name").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, rule.onAllNodesWithText("Lire").fetchSemanticsNodes().size)
    }

    private fun tapPage(x: Float, y: Float) {
        // percentOffset takes fractions of the page node, the same fractions ink uses to find a
        // mark.
        rule.onNodeWithContentDescription("Page 1").performTouchInput { click(percentOffset(x, y)) }
        settle()
    }

    /** Draws on the pad (the area under its title) and validates it. */
    private fun drawSignature() {
        val title = rule.onNodeWithText("Dessine ta signature").fetchSemanticsNode().boundsInRoot
        val dlg = rule.onNode(isDialog()).fetchSemanticsNode().boundsInRoot
        // Touch input on the dialog uses the dialog's own coordinates, so the title's bottom is
        // measured from the dialog's top.
        val top = title.bottom - dlg.top
        rule.onNode(isDialog()).performTouchInput {
            val dp = density
            // density turns dp into pixels: the stroke runs from 30 dp in on the left, 40 dp under
            // the title, to 30 dp in on the right, 100 dp under it, over 300 ms.
            swipe(Offset(30 * dp, top + 40 * dp), Offset(width - 30 * dp, top + 100 * dp), 300)
        }
        settle()
        click("Valider")
    }

    /** Non-white pixels of a page region (fractions of the page), whatever the colour. */
    private fun ink(f: File, x: Float, y: Float): Int = runBlocking {
        // Renders page 0 at 600 px wide and counts pixels in a box 60 px wide and 8 % of the page
        // height tall, centred on (x, y); for y = 0.3 it spans rows 0.26 to 0.34 of the height.
        val h = PdfHolder(f)
        // The !! makes the test fail outright if the page cannot be rendered.
        val b = h.render(0, 600)!!
        h.close()
        val w = 60; val hh = (0.08f * b.height).toInt()
        val px = IntArray(w * hh)
        b.getPixels(px, 0, w, (x * 600).toInt() - 30, (y * b.height).toInt() - hh / 2, w, hh)
        // A pixel counts as ink when its darkest channel is below 200, so coloured stamps and
        // highlights count as well as black.
        px.count { minOf(Color.red(it), Color.green(it), Color.blue(it)) < 200 }
    }

    @Test fun signStampWriteHighlightAndSave() {
        val src = openPdf("contrat.pdf")
        click("Signature")
        drawSignature()
        // Validating the pad stores the signature on disk.
        assertTrue(File(activity.filesDir, "signature.txt").exists())
        tapPage(0.3f, 0.3f)
        click("Tampon"); click("APPROUVÉ"); tapPage(0.7f, 0.45f)
        click("Texte"); tapPage(0.3f, 0.6f)
        // The only node with a text input action is the field opened by the text tool.
        rule.onNode(hasSetTextAction()).performTextInput("Lu et approuvé"); settle()
        click("OK")
        click("Surligner")
        rule.onNodeWithContentDescription("Page 1").performTouchInput {
            // The highlight box runs from (0.55, 0.2) to (0.9, 0.3); the check at (0.72, 0.25)
            // lies inside it.
            swipe(percentOffset(0.55f, 0.2f), percentOffset(0.9f, 0.3f), 300)
        }
        settle()
        // A second stamp, taken back
        click("Tampon"); click("APPROUVÉ"); tapPage(0.7f, 0.7f)
        // Annuler takes back the last mark, the second stamp at (0.7, 0.7).
        click("Annuler")

        click("Enregistrer")
        saved("contrat.pdf")
        val out = File(activity.cacheDir, "scans/contrat_signé.pdf")
        // Each point must be blank in the source and carry more than 20 ink pixels in the output,
        // so the ink comes from the added marks and not from the page's own text.
        for ((x, y) in listOf(0.3f to 0.3f, 0.7f to 0.45f, 0.3f to 0.6f, 0.72f to 0.25f)) {
            assertEquals("source at $x,$y", 0, ink(src, x, y))
            assertTrue("mark at $x,$y", ink(out, x, y) > 20)
        }
        assertEquals("undone stamp", 0, ink(out, 0.7f, 0.7f))
        assertTrue(File(activity.filesDir, "history/contrat_signé.pdf").exists())
        rule.onAllNodesWithText("contrat_signé.pdf").onFirst().assertIsDisplayed()
    }

    @Test fun saveWithoutMarkTellsWhatToAdd() {
        openPdf("vide.pdf")
        click("Enregistrer")
        // With no mark placed, saving is refused and the toast tells what to add.
        assertEquals("Ajoute d'abord une signature, un tampon ou un texte", ShadowToast.getTextOfLatestToast())
    }

    @Test fun savedSignatureIsOfferedNextTime() {
        openPdf("a.pdf")
        click("Signature")
        drawSignature()
        rule.onNodeWithContentDescription("Retour").performClick(); settle()
        openPdf("b.pdf")
        click("Signature")
        // With a stored signature, choosing "Signature" shows no drawing pad; the next tap places
        // the stored one.
        assertTrue(rule.onAllNodesWithText("Dessine ta signature").fetchSemanticsNodes().isEmpty())
        tapPage(0.5f, 0.4f)
        click("Enregistrer")
        saved("b.pdf")
        assertTrue(ink(File(activity.cacheDir, "scans/b_signé.pdf"), 0.5f, 0.4f) > 20)
    }
}
