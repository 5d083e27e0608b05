package com.welsara.switchme.ui

import com.welsara.switchme.data.Office
import com.welsara.switchme.data.SheetData
import java.io.File

/**
 * Parses a CSV [file] on disk into a single-sheet list.
 */
class CsvParseTask(private val file: File) {
    /**
     * A missing file or a read or parse error becomes a failed Result.
     */
    suspend operator fun invoke(): Result<List<SheetData>> = runCatching {
        listOf(SheetData(file.name, Office.parseCsv(file.readText())))
    }
}
