/*
 * Maps a list position to the key computed from the element stored there.
 */
package com.welsara.switchme.ui

internal class ItemKeyAt(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any? by { i -> key(items[i]) }
