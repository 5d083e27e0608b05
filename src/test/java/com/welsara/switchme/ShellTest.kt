package com.welsara.switchme

import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class ShellTest : AppTest() {
    @Test fun plusMenuSingleImportBecomesSwitchInput() {
        rule.onNodeWithContentDescription("Ajouter").performClick(); settle()
        click("Importer un fichier unique")
        answer(Uri.fromFile(file("notes.txt", "bonjour".toByteArray())))
        rule.onNodeWithText("notes.txt").assertIsDisplayed()
        rule.onNodeWithText("Convertir en").assertIsDisplayed()
    }
}
