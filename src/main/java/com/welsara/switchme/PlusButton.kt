/*
 * A close button that only sets the caller-owned showPlus flag to false.
 */
package com.welsara.switchme

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PlusButton(showPlus: MutableState<Boolean>) {
    TextButton(
        onClick = { showPlus.value = false },
        content = { Text("Fermer") }
    )
}
