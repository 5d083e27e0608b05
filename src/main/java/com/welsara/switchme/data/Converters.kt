/*
 * Converts a document given as a content Uri plus its file name into another format and returns
 * the files it wrote. targetsFor lists the formats offered for each input extension. convert picks
 * a branch from the source extension and the target, and writes every result into a cache "out"
 * directory that it empties at the start of each call. Text-like routes reduce content to plain
 * text, then draw it with textToPdf or pass it to the Office helpers. Images go through
 * decodeOriented and imagesToPdf, and PDF pages are rasterized by pdfToImages. Failures surface as
 * exceptions carrying French messages.
 */
package com.welsara.switchme.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.io.FileOutputStream

object Converters {
    /**
     * User-facing summary written by hand rather than built from targetsFor, so both must be
     * edited together when a route changes.
     */
    const val SUPPORTED_INFO = "PDF → DOCX, TXT, images\nDOCX → PDF, TXT\nXLSX → PDF, CSV\nCSV → XLSX, PDF, DOCX\nTXT → PDF, DOCX\nImages (JPG, PNG, WEBP) → PDF"

    /**
     * Extensions read as UTF-8 plain text; md and log get exactly the same routes as txt.
     */
    private val textExts = setOf("txt", "md", "log")
    /**
     * Delimited-text extensions; both share the csv branches in convert and are read through
     * Office.parseCsv.
     */
    private val csvExts = setOf("csv", "tsv")
    val imageExts = setOf("jpg", "jpeg", "png", "webp", "bmp")

    /**
     * Lowercases before matching, so "PDF" and "pdf" give the same list; an unknown extension
     * yields an empty list, meaning no target is offered.
     */
    fun targetsFor(ext: String): List<Fmt> = when (ext.lowercase()) {
        "pdf" -> listOf(Fmt.DOCX, Fmt.TXT, Fmt.PNG)
        "docx" -> listOf(Fmt.PDF, Fmt.TXT)
        "xlsx" -> listOf(Fmt.PDF, Fmt.CSV)
        in csvExts -> listOf(Fmt.XLSX, Fmt.PDF, Fmt.DOCX)
        in textExts -> listOf(Fmt.PDF, Fmt.DOCX)
        in imageExts -> listOf(Fmt.PDF)
        else -> emptyList()
    }

    /**
     * Any extension/target pair without a branch throws IllegalArgumentException, so callers
     * should only pass a target that targetsFor returned for the same extension.
     */
    fun convert(ctx: Context, uri: Uri, name: String, target: Fmt): List<File> {
        val outDir = File(ctx.cacheDir, "out").apply { mkdirs() }
        // Deletes the previous call's outputs, so returned files only stay valid until the next
        // conversion starts.
        outDir.listFiles()?.forEach { it.delete() }
        val base = FileUtils.baseName(name)
        val ext = FileUtils.ext(name)

        // Output is base + suffix + target extension, passed through FileUtils.unique; for example
        // report.pdf to TXT gives report.txt.
        fun outFile(suffix: String = "") =
            FileUtils.unique(outDir, "$base$suffix.${target.ext}")

        return when {
            ext == "pdf" && target == Fmt.TXT -> {
                val o = outFile(); o.writeText(pdfToText(ctx, uri)); listOf(o)
            }
            ext == "pdf" && target == Fmt.DOCX -> {
                val o = outFile(); Office.textToDocx(pdfToText(ctx, uri), o); listOf(o)
            }
            // Page images are named by pdfToImages itself, so outFile is not used here.
            ext == "pdf" && target == Fmt.PNG -> pdfToImages(ctx, uri, outDir, base)

            ext == "docx" && target == Fmt.TXT -> {
                val o = outFile()
                // DOCX is copied to a temp file because Office.docxToText takes a File rather than
                // a stream.
                o.writeText(withTemp(ctx, uri, "docx") { Office.docxToText(it) }); listOf(o)
            }
            ext == "docx" && target == Fmt.PDF -> {
                val o = outFile()
                val text = withTemp(ctx, uri, "docx") { Office.docxToText(it) }
                textToPdf(text, o); listOf(o)
            }

            ext == "xlsx" && target == Fmt.PDF -> {
                val sheets = withTemp(ctx, uri, "xlsx") { Office.readXlsx(it) }
                // Sheets are joined with a blank line between them; the flag passed tells
                // sheetToText whether the workbook has more than one sheet.
                val text = sheets.joinToString("\n\n") { Office.sheetToText(it, sheets.size > 1) }
                val o = outFile(); textToPdf(text, o, mono = true, landscape = true); listOf(o)
            }
            ext == "xlsx" && target == Fmt.CSV -> {
                val sheets = withTemp(ctx, uri, "xlsx") { Office.readXlsx(it) }
                // One CSV per sheet. A single sheet keeps the plain base name; otherwise the
                // suffix is "_" plus the sanitized sheet name, or feuille plus the 1-based
                // position when that is blank. Example: book.xlsx with sheets "Q1" and "" gives
                // book_Q1.csv and book_feuille2.csv.
                sheets.mapIndexed { i, s ->
                    val o = if (sheets.size == 1) outFile()
                    else outFile("_" + (FileUtils.sanitize(s.name).ifBlank { "feuille${i + 1}" }))
                    o.writeText(Office.toCsv(s.rows)); o
                }
            }

            ext in csvExts && target == Fmt.XLSX -> {
                val rows = Office.parseCsv(readText(ctx, uri))
                val o = outFile()
                Office.writeXlsx(rows, o, base); listOf(o)
            }
            ext in csvExts && target == Fmt.PDF -> {
                val rows = Office.parseCsv(readText(ctx, uri))
                val o = outFile()
                // The CSV rows are wrapped in a SheetData named after the file so the sheet text
                // layout can be reused, as a single sheet.
                textToPdf(Office.sheetToText(SheetData(base, rows), false), o, mono = true, landscape = true)
                listOf(o)
            }
            ext in csvExts && target == Fmt.DOCX -> {
                val rows = Office.parseCsv(readText(ctx, uri))
                val o = outFile()
                Office.textToDocx(Office.sheetToText(SheetData(base, rows), false), o); listOf(o)
            }

            ext in textExts && target == Fmt.PDF -> {
                val o = outFile(); textToPdf(readText(ctx, uri), o); listOf(o)
            }
            ext in textExts && target == Fmt.DOCX -> {
                val o = outFile(); Office.textToDocx(readText(ctx, uri), o); listOf(o)
            }

            ext in imageExts && target == Fmt.PDF -> {
                val o = outFile(); imageToPdf(ctx, uri, o); listOf(o)
            }
            else -> throw IllegalArgumentException("Cette conversion n'est pas prise en charge")
        }
    }

    /**
     * The copy always lands at the same name, cacheDir/tmp_in.<ext>, and finally deletes it even
     * when block throws.
     */
    private fun <T> withTemp(ctx: Context, uri: Uri, ext: String, block: (File) -> T): T {
        val tmp = File(ctx.cacheDir, "tmp_in.$ext")
        try {
            FileUtils.copyUriTo(ctx, uri, tmp)
            return block(tmp)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Reads the whole stream as UTF-8; a null stream from the resolver becomes an
     * IllegalStateException.
     */
    private fun readText(ctx: Context, uri: Uri): String =
        ctx.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: error("Impossible de lire le fichier")

    fun pdfToText(ctx: Context, uri: Uri): String {
        // PDFBox on Android needs its resource loader initialized before loading a document, so
        // this runs on every call.
        PDFBoxResourceLoader.init(ctx.applicationContext)
        // The success path returns from inside the use block; a null stream skips the block and
        // falls through to the error at the end.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val doc = PDDocument.load(input)
            doc.use {
                val text = PDFTextStripper().getText(it).trim()
                // Empty text after trimming means there is no extractable text layer, which is
                // reported as an error instead of producing an empty file.
                if (text.isEmpty()) error("Aucun texte trouvé dans ce PDF (PDF scanné ou image ?)")
                return text
            }
        }
        error("Impossible de lire le fichier")
    }

    private fun pdfToImages(ctx: Context, uri: Uri, dir: File, base: String): List<File> {
        // PdfRenderer needs a seekable file descriptor, so the content is copied to a cache file
        // first.
        val tmp = File(ctx.cacheDir, "tmp_in.pdf")
        FileUtils.copyUriTo(ctx, uri, tmp)
        val outs = mutableListOf<File>()
        try {
            ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    val count = minOf(renderer.pageCount, 100)
                    for (i in 0 until count) {
                        renderer.openPage(i).use { page ->
                            // Render at 2x unless the bitmap would exceed the pixel budget
                            var scale = 2
                            // Example: a 612x792 page at 2x is 612*792*4 = 1,938,816 pixels, under
                            // the budget, so it stays at 2x. Any page above 3,500,000 pixels at 1x
                            // drops to scale 1.
                            while (scale > 1 && page.width.toLong() * page.height * scale * scale > 14_000_000) scale--
                            val bmp = Bitmap.createBitmap(page.width * scale, page.height * scale, Bitmap.Config.ARGB_8888)
                            // The bitmap starts transparent, so filling it with white keeps pages
                            // without a painted background from coming out transparent in the PNG.
                            bmp.eraseColor(Color.WHITE)
                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val out = FileUtils.unique(dir, "${base}_p${i + 1}.png")
                            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                            // Frees the pixel memory before the next page is allocated.
                            bmp.recycle()
                            outs.add(out)
                        }
                    }
                }
            }
        } finally {
            tmp.delete()
        }
        if (outs.isEmpty()) error("PDF vide")
        return outs
    }

    fun textToPdf(text: String, out: File, mono: Boolean = false, landscape: Boolean = false) {
        // 595x842 points is A4; landscape swaps the two.
        val pageW = if (landscape) 842 else 595
        val pageH = if (landscape) 595 else 842
        val margin = 40f
        val fontSize = if (mono) 8f else 12f
        val lineH = if (mono) 11f else 17f
        val paint = Paint().apply {
            color = Color.BLACK; isAntiAlias = true
            textSize = fontSize
            typeface = if (mono) Typeface.MONOSPACE else Typeface.DEFAULT
        }
        // Usable width is 595-80=515 in portrait and 842-80=762 in landscape.
        val maxW = pageW - 2 * margin
        val doc = PdfDocument()
        var pageNum = 1
        var page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create())
        var canvas = page.canvas
        // y is the baseline of the next line; the first baseline is one line height below the top
        // margin, e.g. 40+17=57.
        var y = margin + lineH
        fun nextPage() {
            doc.finishPage(page); pageNum++
            page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create())
            canvas = page.canvas; y = margin + lineH
        }
        // CRLF and lone CR are normalized to LF so every line-ending style splits the same way.
        for (rawLine in text.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            val line = rawLine.replace("\t", "    ")
            // A blank line only advances y and may start a new page; nothing is drawn.
            if (line.isEmpty()) {
                y += lineH
                if (y > pageH - margin) nextPage()
                continue
            }
            var start = 0
            while (start < line.length) {
                // breakText returns how many chars fit in maxW; coerceAtLeast(1) forces progress
                // when even one char is too wide, so the loop always ends.
                val n = paint.breakText(line, start, line.length, true, maxW, null).coerceAtLeast(1)
                var end = start + n
                // Prefer wrapping after the last space that fits
                if (end < line.length) {
                    // Searches back from the break for a space after start. Example: if "hello
                    // world" fits only to "hello wor" (end 9), the space at 5 sets end to 6, so
                    // "hello" is drawn and "world" moves down. With no such space the word is
                    // split mid-way.
                    val sp = line.lastIndexOf(' ', end - 1)
                    if (sp > start) end = sp + 1
                }
                // The page check comes before drawing, so no line lands below the bottom margin.
                if (y > pageH - margin) nextPage()
                // trimEnd drops the trailing space kept at a wrap point.
                canvas.drawText(line.substring(start, end).trimEnd(), margin, y, paint)
                y += lineH
                start = end
            }
        }
        doc.finishPage(page)
        FileOutputStream(out).use { doc.writeTo(it) }
        doc.close()
    }

    private fun decodeOriented(ctx: Context, uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // First pass reads only the dimensions; a null stream or an undecodable file leaves them
        // non-positive and triggers the error.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("Image illisible")
        // Downsample by powers of two until both sides fit within 2600 px
        var sample = 1
        // Example: 6000x4000 tries 1 and 2 (3000 still exceeds 2600), then settles on 4, giving
        // 1500x1000.
        while (bounds.outWidth / sample > 2600 || bounds.outHeight / sample > 2600) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A fresh stream is opened because the bounds pass consumed the first one.
        var bmp = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: error("Image illisible")
        var orientation = ExifInterface.ORIENTATION_NORMAL
        try {
            // EXIF is read from a third stream; any failure leaves orientation normal.
            ctx.contentResolver.openInputStream(uri)?.use {
                orientation = ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        } catch (_: Exception) {}
        try {
            // Only pure rotations are handled; flip and transpose values map to 0 and the image is
            // drawn as stored.
            val rot = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (rot != 0f) {
                val m = Matrix().apply { postRotate(rot) }
                // If creating the rotated copy throws, the catch keeps the unrotated bitmap.
                val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
                bmp.recycle(); bmp = rotated
            }
        } catch (_: Exception) {}
        return bmp
    }

    private fun imageToPdf(ctx: Context, uri: Uri, out: File) = imagesToPdf(ctx, listOf(uri), out)

    /**
     * Each image becomes one page, A4 portrait or landscape depending on its shape. One image that
     * fails to decode aborts the whole document, and doc is closed in finally.
     */
    fun imagesToPdf(ctx: Context, uris: List<Uri>, out: File) {
        if (uris.isEmpty()) error("Aucune image")
        val doc = PdfDocument()
        try {
            uris.forEachIndexed { i, uri ->
                val bmp = decodeOriented(ctx, uri)
                val landscape = bmp.width > bmp.height
                val pageW = if (landscape) 842 else 595
                val pageH = if (landscape) 595 else 842
                val page = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, i + 1).create())
                val canvas = page.canvas
                // Fits inside the page while keeping the aspect ratio, which can also enlarge
                // small images. Example: 3000x2000 on 842x595 gives min(0.2807, 0.2975) = 0.2807,
                // so 842x561 centered with y about 17.
                val scale = minOf(pageW.toFloat() / bmp.width, pageH.toFloat() / bmp.height)
                val w = bmp.width * scale; val h = bmp.height * scale
                val x = (pageW - w) / 2; val y = (pageH - h) / 2
                // FILTER_BITMAP_FLAG applies bilinear filtering while the bitmap is scaled.
                canvas.drawBitmap(bmp, null, RectF(x, y, x + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
                doc.finishPage(page)
                bmp.recycle()
            }
            // The file is written only after every page has succeeded.
            FileOutputStream(out).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
    }
}
