/*
 * Checks the update flow against an UpdateServer serving one folder under target/updates, with the
 * installed app's APK path set through the shadow package manager. Without a server only the
 * manual check reports a failure; a newer release is downloaded, compared byte for byte and handed
 * to the installer; an APK from another signer is refused and nothing is kept; the same version
 * reads as up to date. updates is polled for busy so the check that runs on start is over before a
 * manual one begins, and each server is closed after its test.
 */
package com.welsara.switchme

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.UpdateController
import com.welsara.switchme.host.UpdateServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class UpdateTest : AppTest() {
    private var server: UpdateServer? = null
    /**
     * Looked up from the activity's ViewModelStore on every read.
     */
    private val updates get() = ViewModelProvider(activity)[UpdateController::class.java]

    /**
     * Closes the server only when a test started one.
     */
    @After fun stop() { server?.close() }

    private fun shown(text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Serves target/updates/[offer]; the installed app's APK is target/updates/installed.apk. */
    private fun serve(offer: String) {
        server = UpdateServer(File("target/updates/$offer"))
        // getInternalMutablePackageInfo edits Robolectric's stored package info in place.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.sourceDir = File("target/updates/installed.apk").absolutePath
    }

    /** Opens Réglages once the automatic check is over, then checks by hand. */
    private fun check(wanted: String) {
        until { !updates.busy }
        rule.onNodeWithContentDescription("Réglages").performClick(); settle()
        // Below the fold of the test screen: clicked through its click action.
        rule.onNodeWithText("Vérifier les mises à jour").performSemanticsAction(SemanticsActions.OnClick)
        until { shown(wanted) }
    }

    @Test fun withoutServerOnlyTheManualCheckSpeaks() {
        until { !updates.busy }
        rule.onNodeWithContentDescription("Réglages").performClick(); settle()
        assertTrue(shown("Version installée : 1.0"))
        check("Vérification impossible")
        // Case-sensitive substring with a trailing space: it matches an offer such as "Mise à jour
        // 2.0" but not the "mises à jour" of the button.
        assertFalse(shown("Mise à jour "))
    }

    @Test fun newerReleaseDownloadsVerifiesAndInstalls() {
        serve("newer")
        check("Mise à jour 2.0")
        rule.onNodeWithText("Télécharger", substring = true).performClick()
        // An exact match, so longer texts containing "Installer" do not end the wait.
        until { shown("Installer", substring = false) }
        // The test grants the permission to request package installs before clicking.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        click("Installer")
        val apk = File(activity.filesDir, "updates/Switch-Me-V2.apk")
        // The downloaded file must match the served APK byte for byte.
        assertArrayEquals(File("target/updates/newer/Switch-Me-V2.apk").readBytes(), apk.readBytes())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent's data is the URI that FileUtils.uriFor gives for the downloaded
        // file.
        assertEquals(FileUtils.uriFor(activity, apk), install.data)
    }

    @Test fun otherSignerIsRefused() {
        serve("other")
        check("Mise à jour 2.0")
        rule.onNodeWithText("Télécharger", substring = true).performClick()
        until { shown("Téléchargement impossible ou fichier non valide") }
        // A refused download leaves no APK behind.
        assertFalse(File(activity.filesDir, "updates/Switch-Me-V2.apk").exists())
    }

    @Test fun sameVersionIsUpToDate() {
        serve("same")
        check("Switch-Me est à jour")
    }
}
