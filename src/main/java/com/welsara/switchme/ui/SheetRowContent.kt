/*
 * Draws row i in a lazy list item: a numbering cell, then exactly cols data cells, so all rows
 * share one width.
 */
package com.welsara.switchme.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

// Chaque ligne = N° + cellules, toutes de taille fixe, affichées ligne par ligne.
internal class SheetRowContent(
    private val items: List<List<String>>,
    private val cols: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must index items, else this throws.
        val row = items[i]
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            SheetCell((i + 1).toString(), w = 44, header = true)
            for (c in 0 until cols) {
                // Short rows pad with blanks and longer ones are cut: cols 3 and row [a] give a,
                // blank, blank.
                SheetCell(row.getOrNull(c).orEmpty(), w = 130, header = false)
            }
        }
    }
}
