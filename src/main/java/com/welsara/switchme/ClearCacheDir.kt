/*
 * Empties the app's cache directory, ignoring any entry that fails to delete.
 */
package com.welsara.switchme

import android.content.Context

fun clearCacheDir(appCtx: Context) {
    appCtx.cacheDir.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
}
