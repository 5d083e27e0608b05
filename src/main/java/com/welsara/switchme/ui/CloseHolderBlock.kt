/*
 * Builds a suspend block that closes the given holder, if one exists.
 */
package com.welsara.switchme.ui

import kotlinx.coroutines.CoroutineScope

internal fun closeHolderBlock(holder: PdfHolder?): suspend CoroutineScope.() -> Unit =
    { holder?.close() }
