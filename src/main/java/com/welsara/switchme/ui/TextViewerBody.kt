/*
 * Shows text t in one scrollable Text; docx uses the default font and any other ext monospace,
 * both at 15sp with 22sp lines.
 */
package com.welsara.switchme.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// Texte défilable verticalement, police à chasse fixe sauf pour Word.
internal class TextViewerBody(private val ext: String, private val t: String) {
    @Composable
    operator fun invoke() {
        // The remembered scroll state keeps the position across recompositions.
        Text(
            t,
            Modifier.verticalScroll(rememberScrollState()),
            SM.text,
            15.sp,
            fontFamily = if (ext == "docx") FontFamily.Default else FontFamily.Monospace,
            lineHeight = 22.sp,
        )
    }
}
