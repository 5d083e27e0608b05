package com.welsara.switchme.data

/** Une feuille de calcul : un nom et une matrice de lignes. */
data class SheetData(val name: String, val rows: List<List<String>>)
