/*
 * Wraps a vault file and its category. Size and date are read live from disk.
 */
package com.welsara.switchme.data

import java.io.File

/** Élément du coffre. */
data class VaultFile(val file: File, val category: String) {
    val name: String get() = file.name
    val size: Long get() = file.length()
    val modified: Long get() = file.lastModified()
}
