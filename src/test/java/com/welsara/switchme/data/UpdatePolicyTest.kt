/*
 * Checks which update offers UpdatePolicy.validate accepts. ok calls it with 2 and defaults that
 * pass, and refused expects an IllegalArgumentException once a single argument is changed.
 */
package com.welsara.switchme.data

import org.junit.Assert.assertThrows
import org.junit.Test

class UpdatePolicyTest {
    /**
     * 64 hex digits, the length of a SHA-256 digest written in hex.
     */
    private val sha = "ab".repeat(32)

    private fun ok(url: String = "https://updates.example/Switch-Me-V2.apk", size: Long = 1, sha256: String = sha) =
        UpdatePolicy.validate(2, url, size, sha256)

    private fun refused(url: String = "https://updates.example/Switch-Me-V2.apk", size: Long = 1, sha256: String = sha) {
        assertThrows(IllegalArgumentException::class.java) { ok(url, size, sha256) }
    }

    @Test fun httpsOnly() {
        ok()
        refused("http://updates.example/Switch-Me-V2.apk")
    }

    @Test fun updatesHostOnly() {
        refused("https://updates.example.org/Switch-Me-V2.apk")
        // A user part before the host is refused even though the host matches.
        refused("https://user@updates.example/Switch-Me-V2.apk")
    }

    @Test fun defaultPortOnly() {
        ok("https://updates.example:443/Switch-Me-V2.apk")
        refused("https://updates.example:8443/Switch-Me-V2.apk")
    }

    @Test fun pathNamesAnApkWithoutQueryOrFragment() {
        refused("https://updates.example/app/Switch-Me-V2.apk")
        refused("https://updates.example/Switch-Me-V2.apk?x=1")
        refused("https://updates.example/Switch-Me-V2.apk#x")
        // Only an APK at the root passes, with no query or fragment, and Vx is refused where V2
        // passes.
        refused("https://updates.example/Switch-Me-Vx.apk")
    }

    @Test fun sizeFrom1ByteTo150MiB() {
        ok(size = UpdatePolicy.MAX_SIZE)
        refused(size = 0)
        refused(size = UpdatePolicy.MAX_SIZE + 1)
    }

    @Test fun sha256Is64HexDigits() {
        // Uppercase hex passes; 63 digits, or a g among 64, fails.
        ok(sha256 = sha.uppercase())
        refused(sha256 = sha.drop(1))
        refused(sha256 = "g" + sha.drop(1))
    }
}
