package com.welsara.switchme

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

/** Base of the app's tests: MainActivity as the program starts it, the clock moved by the test. */
// A phone's screen: Robolectric's default one is so small the floating bar hides the lower bubbles.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Coroutines come back to the test's thread, as they come back to the main thread in the app.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    val activity get() = rule.activity

    // Robolectric keeps androidx statics from test to test: the shared AndroidViewModelFactory would
    // give UpdateController the Application (files, package manager) of an earlier test.
    init { ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null) }

    // The petals and the bubbles animate forever: the test moves the clock itself, from a settled
    // first screen (its effects have run).
    @Before fun clock() { rule.mainClock.autoAdvance = false; settle() }

    // FileProvider keeps its roots in a static cache, but each test has new folders.
    @Before fun fileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Lets coroutines, the main looper and a few frames run. */
    fun settle(ms: Long = 300) {
        repeat(4) {
            ShadowLooper.idleMainLooper()
            rule.mainClock.advanceTimeBy(ms / 4)
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    fun click(text: String) { rule.onAllNodesWithText(text).onFirst().performClick(); settle() }

    /** A file made by the test, in a folder of its own (not the app's cache). */
    fun file(name: String, bytes: ByteArray): File =
        File(activity.getExternalFilesDir(null), "picked").apply { mkdirs() }.resolve(name).apply { writeBytes(bytes) }

    /** Lets the app work until [done] (work on Dispatchers.IO ends in its own time). */
    fun until(done: () -> Boolean) {
        // Up to 30 s of real time: the first use of a class under Robolectric can be slow.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) settle()
        assertTrue("never came", done())
    }

    fun waitFor(text: String, substring: Boolean = false) =
        until { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** A 4x2 PNG picture: left half red, right half blue. */
    fun png(name: String): File = file(name, ByteArrayOutputStream().also { out ->
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED); for (x in 2..3) for (y in 0..1) setPixel(x, y, Color.BLUE)
        }.compress(Bitmap.CompressFormat.PNG, 100, out)
    }.toByteArray())

    /** Answers the system picker the app just opened; returns the intent it was opened with. */
    fun answer(vararg uris: Uri, ok: Boolean = true): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent()
        if (uris.size == 1) data.data = uris[0]
        else if (uris.size > 1) data.clipData = ClipData.newRawUri(null, uris[0]).also { c ->
            uris.drop(1).forEach { c.addItem(ClipData.Item(it)) }
        }
        shadowOf(activity).receiveResult(started.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        settle()
        return started.intent
    }
}
