// Stand-in for the signing certificates Android's package manager reads from APKs, which the
// Robolectric host does not give: with GET_SIGNING_CERTIFICATES, signingInfo is filled from the
// APK's v1 (JAR) signature, for an archive from its path, for an installed app from its APK
// (applicationInfo.sourceDir). Everything else is Robolectric's.
package com.welsara.switchme.host

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.io.File
import java.util.jar.JarFile

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowSigningPackageManager : ShadowApplicationPackageManager() {
    // Robolectric reads the archive's manifest, but gives null when asked for its certificates.
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
            ?.apply { sign(flags, archiveFilePath) }

    @Implementation
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo? =
        super.getPackageInfo(packageName, flags)?.apply { sign(flags, applicationInfo?.sourceDir) }

    private fun PackageInfo.sign(flags: Int, apk: String?) {
        if (flags and PackageManager.GET_SIGNING_CERTIFICATES == 0 || apk == null || !File(apk).isFile) return
        // An entry's signers are known once it has been read to the end. Like Android, every entry
        // outside META-INF must carry the same signers, or the APK has none.
        val signers = JarFile(apk).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { e ->
                jar.getInputStream(e).use { it.readBytes() }
                e.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates[0].encoded) }.toSet()
            }.distinct()
        }
        val set = signers.singleOrNull()?.takeIf { it.isNotEmpty() } ?: return
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(set.toTypedArray()) }
    }
}
