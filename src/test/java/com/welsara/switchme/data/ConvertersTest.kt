/*
 * Calls Converters.convert directly, without the UI, on inputs written under filesDir/in, and
 * covers each route: PDF to TXT, DOCX and PNG; image to PDF; TXT to PDF and DOCX; DOCX to TXT and
 * PDF; XLSX to CSV and PDF; CSV to XLSX, PDF and DOCX. Text results are compared exactly. Rendered
 * results are judged by dark pixel counts, from PdfHolder at 1200 px wide or from the PNG, and
 * assertText's range tells text apart from a blank or a fully dark page.
 */
package com.welsara.switchme.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ConvertersTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Creates the folder, runs write on the named file and returns that file.
     */
    private fun input(name: String, write: (File) -> Unit) =
        File(ctx.filesDir, "in").apply { mkdirs() }.resolve(name).also(write)

    private fun convert(f: File, target: Fmt) = Converters.convert(ctx, Uri.fromFile(f), f.name, target)

    private fun pages(f: File) = PDDocument.load(f).use { it.numberOfPages }

    /** Dark pixels of a page as the viewer renders it. */
    private fun ink(f: File, page: Int = 0): Int = runBlocking {
        val h = PdfHolder(f)
        // Renders the page at 1200 px wide, the scale the pixel bounds below are set for.
        val bmp = h.render(page, 1200)!!
        h.close()
        dark(bmp)
    }

    /** Some dark pixels, as text gives, yet far from a dark page. */
    private fun assertText(dark: Int) = assertTrue("$dark dark pixels", dark in 100..100_000)

    /**
     * A pixel is dark when all three channels are below 100.
     */
    private fun dark(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .count { Color.red(it) < 100 && Color.green(it) < 100 && Color.blue(it) < 100 }

    /** A text PDF made with pdfbox, one page per string. */
    private fun textPdf(vararg texts: String) = input("lettre.pdf") { f ->
        PDFBoxResourceLoader.init(ctx)
        PDDocument().use { doc ->
            for (t in texts) {
                val p = PDPage().also(doc::addPage)
                PDPageContentStream(doc, p).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 24f); it.newLineAtOffset(72f, 700f)
                    it.showText(t); it.endText()
                }
            }
            doc.save(f)
        }
    }

    /** A workbook of two sheets, as an office program writes it (shared strings left out). */
    private fun twoSheets() = input("stock.xlsx") { f ->
        val s = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
        val r = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        fun sheet(a: String, n: Int) = "<worksheet xmlns=\"$s\"><sheetData><row r=\"1\"><c r=\"A1\" t=\"inlineStr\">" +
            "<is><t>$a</t></is></c><c r=\"B1\"><v>$n</v></c></row></sheetData></worksheet>"
        // Each entry is closed by the next putNextEntry, and the last one by use.
        ZipOutputStream(f.outputStream()).use { z ->
            listOf(
                "xl/workbook.xml" to "<workbook xmlns=\"$s\" xmlns:r=\"$r\"><sheets><sheet name=\"Fruits\" r:id=\"a\"/>" +
                    "<sheet name=\"Légumes\" r:id=\"b\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
                    "<Relationship Id=\"a\" Target=\"worksheets/s1.xml\"/><Relationship Id=\"b\" Target=\"worksheets/s2.xml\"/></Relationships>",
                "xl/worksheets/s1.xml" to sheet("pomme", 3),
                "xl/worksheets/s2.xml" to sheet("poireau", 7),
            ).forEach { (n, x) -> z.putNextEntry(ZipEntry(n)); z.write(x.toByteArray()) }
        }
    }

    @Test fun pdfGivesTextDocxAndOnePngPerPage() {
        val pdf = textPdf("Bonjour Paris", "Au revoir")
        // Page texts are joined with "\n".
        assertEquals("Bonjour Paris\nAu revoir", convert(pdf, Fmt.TXT).single().readText())
        assertEquals("Bonjour Paris\nAu revoir", Office.docxToText(convert(pdf, Fmt.DOCX).single()))
        val pngs = convert(pdf, Fmt.PNG)
        // One PNG per page, named after the input with _p1, _p2.
        assertEquals(listOf("lettre_p1.png", "lettre_p2.png"), pngs.map { it.name })
        pngs.forEach { assertText(dark(BitmapFactory.decodeFile(it.path))) }
        // Page index 1 is rendered to check the second page as well.
        assertText(ink(pdf, 1))
    }

    @Test fun imageOnlyPdfHasNoText() {
        val png = input("photo.png") { f ->
            val b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val pdf = convert(png, Fmt.PDF).single()
        assertEquals(1, pages(pdf))
        // A black 300 × 200 picture filling the page gives far more dark pixels than text could.
        assertTrue(ink(pdf) > 500_000)
        val e = runCatching { Converters.pdfToText(ctx, Uri.fromFile(pdf)) }.exceptionOrNull()
        // A PDF without a text layer fails with this message instead of giving an empty text.
        assertEquals("Aucun texte trouvé dans ce PDF (PDF scanné ou image ?)", e?.message)
    }

    @Test fun textGivesPagedPdfAndDocx() {
        val txt = input("notes.txt") { f -> f.writeText((1..100).joinToString("\n") { "Ligne $it" }) }
        val pdf = convert(txt, Fmt.PDF).single()
        // 44 lines of 17 pt fit between the 40 pt margins of an A4 page.
        assertEquals(3, pages(pdf))
        // The third page, index 2, holds the last 12 lines.
        assertText(ink(pdf, 2))
        assertEquals(txt.readText(), Office.docxToText(convert(txt, Fmt.DOCX).single()))
    }

    @Test fun docxGivesPdfAndText() {
        val docx = input("cv.docx") { Office.textToDocx("Marie Curie\n\tPhysique", it) }
        // The tab after the line break is kept.
        assertEquals("Marie Curie\n\tPhysique", convert(docx, Fmt.TXT).single().readText())
        val pdf = convert(docx, Fmt.PDF).single()
        assertEquals(1, pages(pdf))
        assertText(ink(pdf))
    }

    @Test fun xlsxGivesLandscapePdfAndOneCsvPerSheet() {
        val xlsx = twoSheets()
        val csvs = convert(xlsx, Fmt.CSV)
        assertEquals(listOf("stock_Fruits.csv" to "pomme,3", "stock_Légumes.csv" to "poireau,7"),
            csvs.map { it.name to it.readText() })
        val pdf = convert(xlsx, Fmt.PDF).single()
        // A wider than tall page means landscape.
        PDDocument.load(pdf).use { assertTrue(it.getPage(0).mediaBox.width > it.getPage(0).mediaBox.height) }
        assertText(ink(pdf))
    }

    @Test fun csvGivesXlsxPdfAndDocx() {
        val csv = input("prix.csv") { it.writeText("fruit;prix\npomme;3\n") }
        assertEquals(listOf(SheetData("prix", listOf(listOf("fruit", "prix"), listOf("pomme", "3")))),
            Office.readXlsx(convert(csv, Fmt.XLSX).single()))
        val pdf = convert(csv, Fmt.PDF).single()
        assertEquals(1, pages(pdf))
        assertText(ink(pdf))
        // In DOCX the cells of a row are joined with " | ".
        assertEquals("fruit | prix\npomme | 3", Office.docxToText(convert(csv, Fmt.DOCX).single()))
    }
}
