package com.welsara.switchme.data

/** Formats de fichier pris en charge, avec extension et libellé affiché. */
enum class Fmt(val ext: String, val label: String) {
    /**
     * Extensions are stored without a leading dot.
     */
    PDF("pdf", "PDF"),
    DOCX("docx", "DOCX"),
    TXT("txt", "TXT"),
    XLSX("xlsx", "XLSX"),
    CSV("csv", "CSV"),
    PNG("png", "Images PNG")
}
