/*
 * Rejects update metadata unless four conditions hold. The version must be positive. The URL must
 * be https on the fixed host and default port, with the expected APK path and no query, fragment
 * or user info. The size must be between 1 byte and 150 MiB. The digest must be 64 hex characters.
 */
package com.welsara.switchme.data

import java.net.URI

/** Contraint les métadonnées de mise à jour acceptées par l'application. */
object UpdatePolicy {
    const val HOST = "updates.example"
    const val MAX_SIZE = 150L * 1024 * 1024

    fun validate(version: Long, url: String, size: Long, sha256: String) {
        // URI() throws on a malformed URL before any require runs, and callers treat that like any
        // other rejection.
        val uri = URI(url)
        require(version > 0) { "Version invalide" }
        require(
            uri.scheme == "https" && uri.host == HOST && uri.port in listOf(-1, 443) &&
                uri.userInfo == null && uri.fragment == null && uri.query == null &&
                uri.path.matches(Regex("/Switch-Me-V[0-9]+\\.apk"))
        ) { "Adresse de mise à jour invalide" }
        require(size in 1..MAX_SIZE) { "Taille de mise à jour invalide" }
        require(sha256.matches(Regex("[a-fA-F0-9]{64}"))) { "Empreinte invalide" }
    }
}
