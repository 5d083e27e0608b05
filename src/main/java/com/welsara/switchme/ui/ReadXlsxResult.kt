package com.welsara.switchme.ui

import com.welsara.switchme.data.Office
import com.welsara.switchme.data.SheetData
import java.io.File

// Lecture xlsx, l'erreur éventuelle est renvoyée dans le Result.
internal suspend fun readXlsxResult(f: File): Result<List<SheetData>> = try {
    // Any error is handed to the caller as a failure value.
    Result.success(Office.readXlsx(f))
} catch (e: Throwable) {
    Result.failure(e)
}
