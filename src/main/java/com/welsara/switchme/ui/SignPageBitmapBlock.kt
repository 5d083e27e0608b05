/*
 * Builds a suspend block that renders one page of the holder as a bitmap.
 */
package com.welsara.switchme.ui

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal fun signPageBitmapBlock(holder: PdfHolder, index: Int): suspend CoroutineScope.() -> Bitmap? =
    { holder.render(index, 1100) }
