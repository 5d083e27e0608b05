package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.welsara.switchme.data.FileUtils
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the picked file on the IO dispatcher, then calls onView back on the caller's context; any
 * failure but a cancellation only shows a toast.
 */
internal suspend fun readInputFile(ctx: Context, uri: Uri, st: SwitchState, onView: (File) -> Unit) {
    try {
        val viewFile = withContext(Dispatchers.IO) { FileUtils.copyToViewCache(ctx, uri, st.inputName) }
        onView(viewFile)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Toast.makeText(ctx, "Lecture impossible", Toast.LENGTH_SHORT).show()
    }
}
