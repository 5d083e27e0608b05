/*
 * Ten singleton destinations, each with a distinct page number from 0 to 9.
 */
package com.welsara.switchme.ui

/**
 * Sealed, so a when over Ann needs no else.
 */
sealed class Ann(val page: Int) {
    data object Index : Ann(0)
    data object Settings : Ann(1)
    data object AllEntries : Ann(2)
    data object History : Ann(3)
    data object Security : Ann(4)
    data object Editor : Ann(5)
    data object Search : Ann(6)
    data object EditCategory : Ann(7)
    data object Category : Ann(8)
    data object All : Ann(9)
}
