/*
 * Maps a list position to the content type of the element stored there.
 */
package com.welsara.switchme.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? by { i -> contentType(items[i]) }
