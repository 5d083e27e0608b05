package com.welsara.switchme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Base of the app's tests: MainActivity as the program starts it, the clock moved by the test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val activity get() = rule.activity

    // The petals and the bubbles animate forever: the test moves the clock itself.
    @Before fun clock() { rule.mainClock.autoAdvance = false }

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

    /** Answers the system picker the app just opened; returns the intent it was opened with. */
    fun answer(vararg uris: Uri, ok: Boolean = true): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent()
        if (uris.size == 1) data.data = uris[0]
        else if (uris.size > 1) data.clipData = android.content.ClipData.newRawUri(null, uris[0]).also { c ->
            uris.drop(1).forEach { c.addItem(android.content.ClipData.Item(it)) }
        }
        shadowOf(activity).receiveResult(started.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        settle()
        return started.intent
    }
}
