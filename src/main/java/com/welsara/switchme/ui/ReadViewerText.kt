package com.welsara.switchme.ui

import com.welsara.switchme.data.Office
import java.io.File

// Extraction du texte, bornée à 300 000 caractères pour les fichiers texte.
internal suspend fun readViewerText(ext: String, f: File): String = try {
    // Only docx is parsed; any other extension is read as plain text.
    if (ext == "docx") Office.docxToText(f).ifBlank { "(document vide)" }
    else f.readText().take(300_000)
} catch (e: Throwable) {
    "Lecture impossible : ${e.message}"
}
