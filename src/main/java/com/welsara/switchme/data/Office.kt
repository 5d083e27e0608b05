package com.welsara.switchme.data

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Lecture et écriture minimales des documents bureautiques : DOCX et XLSX (ZIP de parties XML), CSV.
 */
object Office {
    private const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
    private const val S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private const val R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private const val PKG_RELS = "http://schemas.openxmlformats.org/package/2006/relationships"
    private const val CONTENT_TYPES = "http://schemas.openxmlformats.org/package/2006/content-types"

    /** Texte de tous les paragraphes du document, une ligne par paragraphe. */
    fun docxToText(file: File): String = ZipFile(file).use { zip ->
        val doc = xml(zip, "word/document.xml") ?: error("Document Word illisible")
        val sb = StringBuilder()
        fun walk(n: Node) {
            var c = n.firstChild
            while (c != null) {
                when {
                    // mc:Fallback repeats the text of mc:Choice (text boxes).
                    c.namespaceURI != W -> if (c.localName != "Fallback") walk(c)
                    c.localName == "t" -> sb.append(c.textContent)
                    c.localName == "tab" -> sb.append('\t')
                    c.localName == "br" || c.localName == "cr" -> sb.append('\n')
                    c.localName == "p" -> { walk(c); sb.append('\n') }
                    // Properties hold tab stops (w:tab) but no text.
                    c.localName == "pPr" || c.localName == "rPr" -> {}
                    else -> walk(c)
                }
                c = c.nextSibling
            }
        }
        walk(doc.documentElement)
        sb.toString().removeSuffix("\n")
    }

    /** Écrit un .docx minimal, un paragraphe par ligne. */
    fun textToDocx(text: String, file: File) {
        val body = text.lines().joinToString("") { line ->
            val runs = line.split('\t').joinToString("<w:tab/>") {
                if (it.isEmpty()) "" else "<w:t xml:space=\"preserve\">${esc(it)}</w:t>"
            }
            if (line.isEmpty()) "<w:p/>" else "<w:p><w:r>$runs</w:r></w:p>"
        }
        writeZip(file, listOf(
            "[Content_Types].xml" to contentTypes(
                "/word/document.xml" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"),
            "_rels/.rels" to rels("officeDocument", "word/document.xml"),
            "word/document.xml" to "<w:document xmlns:w=\"$W\"><w:body>$body</w:body></w:document>",
        ))
    }

    /** Toutes les feuilles du classeur, cellules dans l'ordre avec les trous conservés. */
    fun readXlsx(file: File): List<SheetData> = ZipFile(file).use { zip ->
        val shared = xml(zip, "xl/sharedStrings.xml")?.getElementsByTagNameNS(S, "si")?.elements()
            ?.map(::textOf) ?: emptyList()
        val targets = xml(zip, "xl/_rels/workbook.xml.rels")?.getElementsByTagNameNS(PKG_RELS, "Relationship")
            ?.elements()?.associate { it.getAttribute("Id") to it.getAttribute("Target") } ?: emptyMap()
        val workbook = xml(zip, "xl/workbook.xml") ?: error("Classeur illisible")
        workbook.getElementsByTagNameNS(S, "sheet").elements().mapNotNull { sheet ->
            val target = targets[sheet.getAttributeNS(R, "id")] ?: return@mapNotNull null
            // Targets are relative to xl/, or absolute within the package.
            val path = if (target.startsWith("/")) target.drop(1) else "xl/$target"
            xml(zip, path)?.let { SheetData(sheet.getAttribute("name"), rowsOf(it, shared)) }
        }
    }

    /** Mise en page texte d'une feuille (colonnes alignées), pour les sorties PDF et DOCX. */
    fun sheetToText(sheet: SheetData, withName: Boolean): String {
        val rows = sheet.rows.map { r -> r.map { it.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ') } }
        val widths = IntArray(rows.maxOfOrNull { it.size } ?: 0)
        // A column is as wide as its longest cell, at most 40 characters; longer cells are kept whole.
        rows.forEach { r -> r.forEachIndexed { i, c -> widths[i] = maxOf(widths[i], minOf(c.length, 40)) } }
        val lines = rows.map { r -> r.mapIndexed { i, c -> c.padEnd(widths[i]) }.joinToString(" | ").trimEnd() }
        return (if (withName) listOf(sheet.name) + lines else lines).joinToString("\n")
    }

    /** CSV séparé par des virgules, champs entre guillemets si besoin. */
    fun toCsv(rows: List<List<String>>): String = rows.joinToString("\n") { r ->
        r.joinToString(",") { c ->
            if (c.any { it == ',' || it == '"' || it == '\r' || it == '\n' }) "\"" + c.replace("\"", "\"\"") + "\""
            else c
        }
    }

    /** Lit un CSV ; le séparateur (virgule, point-virgule ou tabulation) est déduit de la première ligne. */
    fun parseCsv(text: String): List<List<String>> {
        val s = text.removePrefix("\uFEFF")
        val sep = separatorOf(s)
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                quoted && c == '"' -> if (s.getOrNull(i + 1) == '"') { cell.append('"'); i++ } else quoted = false
                quoted -> cell.append(c)
                // A quote opens a quoted field only at its start; elsewhere it is plain text.
                c == '"' && cell.isEmpty() -> quoted = true
                c == sep -> { row.add(cell.toString()); cell.clear() }
                c == '\r' || c == '\n' -> {
                    if (c == '\r' && s.getOrNull(i + 1) == '\n') i++
                    row.add(cell.toString()); cell.clear()
                    rows.add(row); row = mutableListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        // Text ending with a line break leaves no last empty row.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
        return rows
    }

    /** Écrit un .xlsx minimal d'une seule feuille. */
    fun writeXlsx(rows: List<List<String>>, file: File, sheetName: String) {
        // Excel: at most 31 characters, none of []:*?/\
        val name = sheetName.filterNot { it in "[]:*?/\\" }.take(31).ifBlank { "Feuille1" }
        val data = StringBuilder()
        rows.forEachIndexed { ri, r ->
            data.append("<row r=\"${ri + 1}\">")
            r.forEachIndexed { ci, v ->
                val ref = columnName(ci) + (ri + 1)
                when {
                    v.isEmpty() -> {}
                    NUMBER.matches(v) -> data.append("<c r=\"$ref\"><v>$v</v></c>")
                    else -> data.append("<c r=\"$ref\" t=\"inlineStr\"><is><t xml:space=\"preserve\">${esc(v)}</t></is></c>")
                }
            }
            data.append("</row>")
        }
        writeZip(file, listOf(
            "[Content_Types].xml" to contentTypes(
                "/xl/workbook.xml" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
                "/xl/worksheets/sheet1.xml" to "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml"),
            "_rels/.rels" to rels("officeDocument", "xl/workbook.xml"),
            "xl/workbook.xml" to "<workbook xmlns=\"$S\" xmlns:r=\"$R\"><sheets>" +
                "<sheet name=\"${esc(name)}\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to rels("worksheet", "worksheets/sheet1.xml"),
            "xl/worksheets/sheet1.xml" to "<worksheet xmlns=\"$S\"><sheetData>$data</sheetData></worksheet>",
        ))
    }

    /**
     * A plain number: no leading zero (a code like 0612 stays text) and at most 15 digits before the
     * point, which Excel keeps exactly.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]{0,14})(\\.[0-9]+)?")

    /** The most frequent of , ; and tab in the first line, outside quotes; comma on a tie. */
    private fun separatorOf(s: String): Char {
        val counts = linkedMapOf(',' to 0, ';' to 0, '\t' to 0)
        var quoted = false
        for (c in s) {
            if (c == '"') quoted = !quoted
            else if (!quoted && (c == '\n' || c == '\r')) break
            else if (!quoted && c in counts) counts[c] = counts.getValue(c) + 1
        }
        return counts.maxBy { it.value }.key
    }

    private fun rowsOf(sheet: Document, shared: List<String>): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        for (row in sheet.getElementsByTagNameNS(S, "row").elements()) {
            val cells = mutableListOf<String>()
            var next = 0
            for (c in row.getElementsByTagNameNS(S, "c").elements()) {
                val col = columnIndex(c.getAttribute("r")).takeIf { it >= 0 } ?: next
                next = col + 1
                val v = c.getElementsByTagNameNS(S, "v").elements().firstOrNull()?.textContent ?: ""
                val value = when (c.getAttribute("t")) {
                    "s" -> v.trim().toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
                    "inlineStr" -> c.getElementsByTagNameNS(S, "is").elements().firstOrNull()?.let(::textOf) ?: ""
                    "b" -> if (v == "1") "TRUE" else if (v == "0") "FALSE" else v
                    else -> v
                }
                if (value.isEmpty()) continue
                while (cells.size < col) cells.add("")
                if (col < cells.size) cells[col] = value else cells.add(value)
            }
            // Rows without values (formatting only) are not stored; the gaps before a later row are.
            if (cells.isEmpty()) continue
            val r = (row.getAttribute("r").toIntOrNull() ?: (rows.size + 1)) - 1
            while (rows.size < r) rows.add(emptyList())
            if (r < rows.size) rows[r] = cells else rows.add(cells)
        }
        return rows
    }

    /** Rich text runs joined; phonetic runs (rPh) left out. */
    private fun textOf(e: Element): String = e.getElementsByTagNameNS(S, "t").elements()
        .filter { it.parentNode.localName != "rPh" }.joinToString("") { it.textContent }

    /** "B3" -> 1, -1 without column letters. */
    private fun columnIndex(ref: String): Int =
        ref.takeWhile { it.isLetter() }.fold(0) { acc, ch -> acc * 26 + (ch.uppercaseChar() - 'A' + 1) } - 1

    /** 0 -> "A", 26 -> "AA". */
    private fun columnName(index: Int): String {
        val sb = StringBuilder()
        var n = index + 1
        while (n > 0) { sb.append('A' + (n - 1) % 26); n = (n - 1) / 26 }
        return sb.reverse().toString()
    }

    private fun NodeList.elements(): List<Element> = (0 until length).map { item(it) as Element }

    private fun xml(zip: ZipFile, path: String): Document? = zip.getEntry(path)?.let { e ->
        zip.getInputStream(e).use {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(it)
        }
    }

    /** Control characters other than tab and line breaks are not allowed in XML and are dropped. */
    private fun esc(s: String): String = buildString {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\t', '\n', '\r' -> append(c)
            else -> if (c >= ' ') append(c)
        }
    }

    private fun contentTypes(vararg overrides: Pair<String, String>): String =
        "<Types xmlns=\"$CONTENT_TYPES\">" +
            "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>" +
            "<Default Extension=\"xml\" ContentType=\"application/xml\"/>" +
            overrides.joinToString("") { (part, type) -> "<Override PartName=\"$part\" ContentType=\"$type\"/>" } +
            "</Types>"

    private fun rels(type: String, target: String): String =
        "<Relationships xmlns=\"$PKG_RELS\"><Relationship Id=\"rId1\" Type=\"$R/$type\" Target=\"$target\"/></Relationships>"

    private fun writeZip(file: File, parts: List<Pair<String, String>>) =
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((name, xml) in parts) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n$xml").toByteArray())
                zip.closeEntry()
            }
        }
}
