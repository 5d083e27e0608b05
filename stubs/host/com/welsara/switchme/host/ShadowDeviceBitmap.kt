// Stand-in for the byte order of an ARGB_8888 bitmap's memory on a device, which this host's native
// graphics keeps in another order: copyPixelsFromBuffer and copyPixelsToBuffer read and write the
// pixels as R, G, B, A bytes (colours premultiplied by alpha, as the bitmap is), as Android does.
// pdfbox-android fills the pictures of a PDF that way. Everything else is Robolectric's.
package com.welsara.switchme.host

import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.nio.Buffer
import java.nio.ByteBuffer

@Implements(value = Bitmap::class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ShadowDeviceBitmap : ShadowNativeBitmap() {
    private val inDeviceOrder get() = realBitmap.config == Bitmap.Config.ARGB_8888

    @Implementation
    protected fun copyPixelsFromBuffer(src: Buffer) {
        if (!inDeviceOrder || src !is ByteBuffer) return reflector(Original::class.java, realBitmap).copyPixelsFromBuffer(src)
        if (src.remaining() < realBitmap.byteCount) throw RuntimeException("Buffer not large enough for pixels")
        val colors = IntArray(realBitmap.width * realBitmap.height) {
            val rgba = IntArray(4) { src.get().toInt() and 0xFF }
            val a = rgba[3]
            fun plain(c: Int) = if (!realBitmap.isPremultiplied || a == 255) c else if (a == 0) 0 else minOf(255, (c * 255 + a / 2) / a)
            Color.argb(a, plain(rgba[0]), plain(rgba[1]), plain(rgba[2]))
        }
        realBitmap.setPixels(colors, 0, realBitmap.width, 0, 0, realBitmap.width, realBitmap.height)
    }

    @Implementation
    protected fun copyPixelsToBuffer(dst: Buffer) {
        if (!inDeviceOrder || dst !is ByteBuffer) return reflector(Original::class.java, realBitmap).copyPixelsToBuffer(dst)
        if (dst.remaining() < realBitmap.byteCount) throw RuntimeException("Buffer not large enough for pixels")
        val colors = IntArray(realBitmap.width * realBitmap.height)
        realBitmap.getPixels(colors, 0, realBitmap.width, 0, 0, realBitmap.width, realBitmap.height)
        for (c in colors) {
            val a = Color.alpha(c)
            fun stored(v: Int) = if (realBitmap.isPremultiplied) (v * a + 127) / 255 else v
            dst.put(stored(Color.red(c)).toByte()).put(stored(Color.green(c)).toByte()).put(stored(Color.blue(c)).toByte()).put(a.toByte())
        }
    }

    /** Bitmap's own buffer calls, for the other configurations. */
    @ForType(Bitmap::class)
    interface Original {
        @Direct fun copyPixelsFromBuffer(src: Buffer)
        @Direct fun copyPixelsToBuffer(dst: Buffer)
    }
}
