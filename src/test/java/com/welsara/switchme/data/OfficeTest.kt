/*
 * Runs text, sheets and CSV through Office. A DOCX made from text reads back the same text, rows
 * written to an XLSX read back as SheetData, and a hand-built XLSX checks how several sheets are
 * read. CSV is written with quoting and parsed back with the separator taken from the first line.
 */
package com.welsara.switchme.data

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class OfficeTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun docxKeepsParagraphsTabsAndMarkup() {
        // A tab, an empty paragraph and the XML characters & < > must all survive the round trip.
        val text = "Titre\n\tun & <deux>\n\nfin"
        val f = tmp.newFile("a.docx").also { Office.textToDocx(text, it) }
        assertEquals(text, Office.docxToText(f))
    }

    @Test fun xlsxKeepsCellsGapsAndCodes() {
        val f = tmp.newFile("a.xlsx")
        // The sheet name Ventes/2024 reads back as Ventes2024; 0612 keeps its leading zero and the
        // empty first cell keeps its place.
        Office.writeXlsx(listOf(listOf("Nom", "Prix"), listOf("pomme", "1.5", "a&b"), listOf("", "0612")), f, "Ventes/2024")
        assertEquals(listOf(SheetData("Ventes2024",
            listOf(listOf("Nom", "Prix"), listOf("pomme", "1.5", "a&b"), listOf("", "0612")))), Office.readXlsx(f))
    }

    @Test fun xlsxReadsEverySheetWithSharedStringsAndGaps() {
        val ns = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
        val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        fun sheet(cells: String) = "<worksheet $ns><sheetData>$cells</sheetData></worksheet>"
        val f = tmp.newFile("b.xlsx")
        // Sheets reach their parts through relationship ids: r1's target is relative to xl/ and
        // r2's is absolute, and the second shared string is split into two runs.
        ZipOutputStream(f.outputStream()).use { z ->
            mapOf(
                "xl/workbook.xml" to "<workbook $ns xmlns:r=\"$rel\"><sheets><sheet name=\"Un\" r:id=\"r1\"/><sheet name=\"Deux\" r:id=\"r2\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
                    "<Relationship Id=\"r1\" Target=\"worksheets/s1.xml\"/><Relationship Id=\"r2\" Target=\"/xl/worksheets/s2.xml\"/></Relationships>",
                "xl/sharedStrings.xml" to "<sst $ns><si><t>bonjour</t></si><si><r><t>a</t></r><r><t>b</t></r></si></sst>",
                "xl/worksheets/s1.xml" to sheet("<row r=\"1\"><c r=\"B1\" t=\"s\"><v>0</v></c></row><row r=\"3\"><c r=\"A3\" t=\"b\"><v>1</v></c></row>"),
                "xl/worksheets/s2.xml" to sheet("<row r=\"1\"><c r=\"A1\" t=\"s\"><v>1</v></c><c r=\"B1\"><v>42</v></c></row>"),
            ).forEach { (name, xml) -> z.putNextEntry(ZipEntry(name)); z.write(xml.toByteArray()) }
        }
        // A lone B1 puts an empty cell before bonjour, the missing row 2 reads as an empty row, a
        // boolean 1 reads as TRUE, and the two runs join as ab.
        assertEquals(listOf(
            SheetData("Un", listOf(listOf("", "bonjour"), emptyList(), listOf("TRUE"))),
            SheetData("Deux", listOf(listOf("ab", "42"))),
        ), Office.readXlsx(f))
    }

    @Test fun csvQuotesWhatNeedsItAndReadsItBack() {
        val rows = listOf(listOf("a,b", "dit \"oui\"", "deux\nlignes", "simple"), listOf("x", ""))
        val csv = Office.toCsv(rows)
        // Only fields holding a comma, a quote or a newline are quoted, with inner quotes doubled;
        // rows are joined by newlines with none at the end.
        assertEquals("\"a,b\",\"dit \"\"oui\"\"\",\"deux\nlignes\",simple\nx,", csv)
        assertEquals(rows, Office.parseCsv(csv))
    }

    @Test fun csvSeparatorComesFromTheFirstLine() {
        // The semicolon in the first line makes it the separator, so c,d stays one field, and the
        // trailing CRLF adds no row.
        assertEquals(listOf(listOf("a", "b", "c,d"), listOf("1", "2")), Office.parseCsv("a;b;c,d\r\n1;2\r\n"))
        assertEquals(listOf(listOf("a", "b", "c;d")), Office.parseCsv("\uFEFFa\tb\tc;d"))
        // The semicolon inside quotes does not count, so the comma is the separator.
        assertEquals(listOf(listOf("x;y", "z")), Office.parseCsv("\"x;y\",z"))
    }

    @Test fun csvQuoteInsideAFieldIsText() {
        assertEquals(listOf(listOf("12\" pouces", "ok")), Office.parseCsv("12\" pouces,ok"))
    }
}
