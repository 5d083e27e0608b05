// Stand-in of the system's PDF engine for the Robolectric host, which has none: PdfRenderer and
// its pages drawn with pdfbox-android. The PDF is read from the descriptor and each page is
// drawn scaled to fill the bitmap it is rendered into. pdfbox-android fills the pictures' bitmaps
// from RGBA bytes, which ShadowDeviceBitmap reads in the device's order.
package com.welsara.switchme.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        // Not closed: closing the stream would close the caller's descriptor.
        doc = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        doc.getPage(index) // throws for a page not in the document
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            from(PdfRenderer::class.java, real), from(Int::class.javaPrimitiveType, index))
    }

    @Implementation
    protected fun close() = doc.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0
    private val box get() = renderer.doc.getPage(index).mediaBox

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    /** Sizes in points, as the system gives them. */
    @Implementation
    protected fun getWidth(): Int = box.width.toInt()

    @Implementation
    protected fun getHeight(): Int = box.height.toInt()

    @Implementation
    protected fun render(dest: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // renderImage: renderPageToGraphics filled a text page black on this host.
        val img = PDFRenderer(renderer.doc).renderImage(index, dest.width / box.width)
        Canvas(dest).drawBitmap(img, null, Rect(0, 0, dest.width, dest.height), Paint(Paint.FILTER_BITMAP_FLAG))
    }

    @Implementation
    protected fun close() {}
}
