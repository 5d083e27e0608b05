package com.welsara.switchme.data

import android.content.Context
import android.content.pm.PackageManager
import java.io.File

/**
 * Vérifie qu'un APK porte le même paquet, la version attendue et les mêmes
 * signatures que l'application installée.
 */
internal fun validateApk(ctx: Context, file: File, version: Long) {
    val pm = ctx.packageManager
    val flags = PackageManager.GET_SIGNING_CERTIFICATES
    val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: error("APK illisible")
    // Package name and exact version code must both match the expected release.
    require(archive.packageName == ctx.packageName && archive.longVersionCode == version) { "APK incompatible" }

    val current = pm.getPackageInfo(ctx.packageName, flags).signingInfo?.apkContentsSigners
        ?: error("Signature absente")
    val downloaded = archive.signingInfo?.apkContentsSigners ?: error("Signature absente")
    // Set comparison ignores signer order. A non-empty current set also rules out an empty
    // download.
    require(current.isNotEmpty() && current.toSet() == downloaded.toSet()) { "Signature différente" }
}
