// Stand-in of the system's PDF engine for the Robolectric host, which has none: PdfDocument drawn
// with pdfbox-android. Each page is drawn on a bitmap at 2x, then written as a PDF page showing it.
package com.welsara.switchme.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private lateinit var doc: PDDocument
    private var bitmap: Bitmap? = null

    @Implementation
    protected fun __constructor__() {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        doc = PDDocument()
    }

    /** A page whose canvas draws in points on a white bitmap of twice the page's size. */
    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bmp = Bitmap.createBitmap(info.pageWidth * 2, info.pageHeight * 2, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        bitmap = bmp
        val canvas = Canvas(bmp).apply { scale(2f, 2f) }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            from(Canvas::class.java, canvas), from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val bmp = bitmap ?: throw IllegalStateException("invalid page")
        bitmap = null
        val p = PDPage(PDRectangle(page.info.pageWidth.toFloat(), page.info.pageHeight.toFloat()))
        doc.addPage(p)
        bmp.setHasAlpha(false)
        val img = LosslessFactory.createFromImage(doc, bmp)
        PDPageContentStream(doc, p).use { it.drawImage(img, 0f, 0f, p.mediaBox.width, p.mediaBox.height) }
        bmp.recycle()
    }

    @Implementation
    protected fun writeTo(out: OutputStream) = doc.save(out)

    @Implementation
    protected fun close() = doc.close()
}
