/*
 * Drives the app's main shell through its Compose UI under Robolectric: the home bubbles and back
 * navigation, merging, sharing, the plus menu's two imports, the history list, the settings
 * figures, a document sent by another app and a scan result. Each test acts only through the
 * screen or activity callbacks, then checks both what is displayed and what landed on disk, so the
 * "history" and "vault/<category>" folders under filesDir are the state the assertions read.
 * sharedText reads back what reached the share sheet. OtherApp is registered by authority in only
 * one test, to serve a document whose display name has no extension.
 */
package com.welsara.switchme

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.IntentCompat
import androidx.test.platform.app.InstrumentationRegistry
import com.welsara.switchme.data.Converters
import com.welsara.switchme.data.Fmt
import com.welsara.switchme.data.HistoryRepository
import com.welsara.switchme.data.VaultRepository
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ShellTest : AppTest() {
    /**
     * A getter, so the folder is resolved against the current activity each time it is read.
     */
    private val historyDir get() = File(activity.filesDir, "history")

    /** Text of the file the app just handed to the system share sheet. */
    private fun sharedText(): String {
        // nextStartedActivity takes the next started intent out of the shadow's queue, so each
        // call needs its own share action.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the file's URI sits
        // in that inner intent's EXTRA_STREAM.
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading through the content resolver rather than a path checks that the shared URI
        // itself can be opened.
        return activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
    }

    /**
     * Each bubble is opened from home and closed with back, so the loop also checks that back
     * lands on the home tagline every time.
     */
    @Test fun homeBubblesOpenTabsAndBackReturnsHome() {
        mapOf("Convertir" to "Convertis tes fichiers en un geste.", "Sécurité" to "Coffre-fort",
            "Historique" to "Tes dernières conversions et scans").forEach { (bubble, title) ->
            click(bubble)
            rule.onNodeWithText(title).assertIsDisplayed()
            activity.onBackPressedDispatcher.onBackPressed(); settle()
            rule.onNodeWithText("Tout commence ici").assertIsDisplayed()
        }
    }

    @Test fun mergeGivesOnePdfAsSwitchResultAndInHistory() {
        click("Fusionner")
        answer(Uri.fromFile(png("a.png")), Uri.fromFile(png("b.png")))
        rule.onNodeWithText("2 image(s) fusionnée(s)").assertIsDisplayed()
        // The generated PDF name is not known in advance, so any text containing ".pdf" ends the
        // wait.
        waitFor(".pdf", substring = true)
        // single() fails if the merge left no file or more than one in history.
        val pdf = HistoryRepository(activity).list().single()
        rule.onNodeWithText(pdf.name).assertIsDisplayed()
        // Two pages, one for each picked image.
        assertEquals(2, PDDocument.load(pdf).use { it.numberOfPages })
        // Its pages as PNG keep the pictures' colours: red on the left, blue on the right.
        val page = BitmapFactory.decodeFile(Converters.convert(activity, Uri.fromFile(pdf), pdf.name, Fmt.PNG)[0].path)
        // Only the first page's PNG is decoded; x = 200 and width − 200 sample 200 px in from each
        // edge on the middle row.
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(200, page.width - 200).map { page.getPixel(it, page.height / 2) })
    }

    @Test fun shareHandsTheCopiedFileToTheShareSheet() {
        click("Partager")
        answer(Uri.fromFile(file("devis.txt", "Total 12 €".toByteArray())))
        // The euro sign makes the comparison fail if the copy or the read-back does not keep the
        // bytes as UTF-8.
        assertEquals("Total 12 €", sharedText())
    }

    @Test fun plusMenuMultiImportGoesToTheVaultCategory() {
        rule.onNodeWithContentDescription("Ajouter").performClick(); settle()
        click("Importer plusieurs fichiers")
        answer(Uri.fromFile(file("a.txt", "a".toByteArray())), Uri.fromFile(file("b.txt", "b".toByteArray())))
        // The category is chosen after the files are picked; the toast and the folder contents
        // both name "Travail".
        click("Travail")
        waitFor("Coffre-fort")
        assertEquals("2 fichier(s) ajouté(s) au coffre-fort (Travail)", ShadowToast.getTextOfLatestToast())
        // Both files keep their original names inside the category folder.
        assertEquals(setOf("a.txt", "b.txt"), File(activity.filesDir, "vault/Travail").list()!!.toSet())
    }

    /**
     * A single import skips the vault and becomes the conversion input, with the "Convertir en"
     * target choice shown.
     */
    @Test fun plusMenuSingleImportBecomesSwitchInput() {
        rule.onNodeWithContentDescription("Ajouter").performClick(); settle()
        click("Importer un fichier unique")
        answer(Uri.fromFile(file("notes.txt", "bonjour".toByteArray())))
        rule.onNodeWithText("notes.txt").assertIsDisplayed()
        rule.onNodeWithText("Convertir en").assertIsDisplayed()
    }

    @Test fun historyListsNewestFirstAndOpensSharesDeletes() {
        HistoryRepository(activity).add(listOf(file("ancien.txt", "vieux".toByteArray()), file("recent.txt", "neuf".toByteArray())))
        // Both files are added at once, so their modification times are close; moving ancien.txt
        // far into the past makes the newest-first order certain.
        File(historyDir, "ancien.txt").setLastModified(1_000_000L)
        click("Historique")
        // A smaller top means higher on screen, so recent.txt must sit above ancien.txt.
        val top = { name: String -> rule.onNodeWithText(name).getUnclippedBoundsInRoot().top }
        assertTrue(top("recent.txt") < top("ancien.txt"))
        click("recent.txt")
        waitFor("neuf")
        rule.onNodeWithContentDescription("Retour").performClick(); settle()
        // Index 0 is the first row, which by the order checked above is recent.txt.
        rule.onAllNodesWithContentDescription("Partager")[0].performClick(); settle()
        assertEquals("neuf", sharedText())
        rule.onAllNodesWithContentDescription("Supprimer")[0].performClick(); settle()
        rule.onNodeWithText("recent.txt").assertDoesNotExist()
        // Deleting removes the entry from the screen and the file from disk, leaving only
        // ancien.txt.
        assertEquals(listOf("ancien.txt"), historyDir.list()!!.toList())
    }

    @Test fun settingsShowFiguresAndClearHistoryAndCache() {
        // 2048 bytes give the "2,0 Ko" shown below: 2048 / 1024 = 2.0, written with a French
        // decimal comma.
        VaultRepository(activity).saveFile(file("carte.txt", ByteArray(2048)), "Perso")
        HistoryRepository(activity).add(listOf(file("a.txt", "a".toByteArray()), file("b.txt", "b".toByteArray())))
        // A file under cacheDir/view, which "Vider le cache" is expected to remove.
        val cached = File(activity.cacheDir, "view/vieux.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        rule.onNodeWithContentDescription("Réglages").performClick(); settle()
        rule.onNodeWithText("1 document(s) · 2,0 Ko").assertIsDisplayed()
        rule.onNodeWithText("2 fichier(s) conservé(s) sur l'appareil.").assertIsDisplayed()
        click("Vider le cache")
        assertEquals("Cache vidé", ShadowToast.getTextOfLatestToast())
        // Polled rather than asserted at once, so the deletion may finish after the toast appears.
        until { !cached.exists() }
        click("Effacer l'historique")
        assertEquals("Historique effacé", ShadowToast.getTextOfLatestToast())
        assertEquals(0, historyDir.list()!!.size)
        // Reopening Réglages recomputes the figures, now showing zero kept files.
        rule.onNodeWithContentDescription("Réglages").performClick(); settle()
        rule.onNodeWithText("0 fichier(s) conservé(s) sur l'appareil.").assertIsDisplayed()
    }

    /** Another app's document: a name without extension, a MIME type, some text. */
    class OtherApp : ContentProvider() {
        /**
         * Answers every query with the single display name "facture" whatever the projection, and
         * getType gives text/plain, so the extension can only come from the MIME type.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri) = "text/plain"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("facture")) }
        /**
         * Each open rewrites the file and hands it out read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(context!!.filesDir, "facture").apply { writeText("Payé le 3 mars") }, ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The provider is read-only: insert, delete and update change nothing.
         */
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun fileSentFromAnotherAppOpensInViewerWithExtensionFromMime() {
        // The shadow MimeTypeMap is given the txt ↔ text/plain mapping that this test depends on.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        // The authority must match the host of the URI sent below.
        Robolectric.setupContentProvider(OtherApp::class.java, "other.app")
        val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app/doc/42"))
        // Delivered through onNewIntent, as for an activity that is already running.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, send)
        waitFor("Payé le 3 mars")
        // The title joins the provider's display name with the extension taken from the MIME type.
        rule.onNodeWithText("facture.txt").assertIsDisplayed()
    }

    @Test fun scanBecomesSwitchInputAndEntersHistory() {
        click("Scanner")
        // The scanner is launched through an IntentSender; its request code is needed to deliver
        // the result back to the same caller.
        val scan = shadowOf(activity).lastIntentSenderRequest
        val result = Intent().setData(Uri.fromFile(file("scan.pdf", "%PDF-1.4".toByteArray())))
        shadowOf(activity).callOnActivityResult(scan.requestCode, Activity.RESULT_OK, result)
        waitFor("scan.pdf")
        // The scanned PDF is both shown as the Switch input and copied into history.
        assertEquals(listOf("scan.pdf"), historyDir.list()!!.toList())
    }
}
