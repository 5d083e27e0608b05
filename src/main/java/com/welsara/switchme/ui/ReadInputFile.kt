package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.welsara.switchme.data.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the picked file on the IO dispatcher, then calls onView back on the caller's context; any
 * failure only shows a toast.
 */
internal suspend fun readInputFile(ctx: Context, uri: Uri, st: SwitchState, onView: (File) -> Unit) {
    try {
        val viewFile = withContext(Dispatchers.IO) { FileUtils.copyToViewCache(ctx, uri, st.inputName) }
        onView(viewFile)
    } catch (e: Throwable) {
        Toast.makeText(ctx, "Lecture impossible", Toast.LENGTH_SHORT).show()
    }
}
