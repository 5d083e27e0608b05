/*
 * Launches MainActivity with its own Compose rule and checks that the home screen shows its
 * tagline and all eight bubble labels. The clock only moves when the test advances it.
 */
package com.welsara.switchme

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The petals and the bubbles animate forever: the test moves the clock itself.
    @Before fun clock() { rule.mainClock.autoAdvance = false }

    @Test fun startsOnHome() {
        // 500 ms lets the first frames compose before the checks.
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("Tout commence ici").assertIsDisplayed()
        // onFirst because a label may match more than one node.
        listOf("Scanner", "Lire", "Signer", "Fusionner", "Partager", "Historique", "Sécurité", "Convertir")
            .forEach { rule.onAllNodesWithText(it).onFirst().assertIsDisplayed() }
    }
}
