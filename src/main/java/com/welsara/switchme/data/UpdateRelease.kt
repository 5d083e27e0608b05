/*
 * Holds one release's manifest fields as parsed and capped by UpdateController.check.
 */
package com.welsara.switchme.data

data class UpdateRelease(
    val version: Long,
    val name: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: String
)
