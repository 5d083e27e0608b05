package com.welsara.switchme.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsara.switchme.data.Converters
import com.welsara.switchme.data.Fmt
import com.welsara.switchme.data.HistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class SwitchScreenContent(
    private val st: SwitchState,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val history: HistoryRepository,
    private val targets: List<Fmt>
) {
    @Composable
    fun ColumnScope.Content() {
        Text(text = "Convertir en", color = SM.text, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A chip is selected when its format equals st.target; tapping one replaces the
            // selection.
            targets.forEach { fmt ->
                GlassChip(
                    label = fmt.label,
                    selected = st.target == fmt,
                    null,
                    onClick = { st.target = fmt }
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        GlassButton(
            text = if (st.busy) "Conversion en cours…" else "Convertir",
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Rounded.AutoAwesome,
            enabled = !st.busy && st.target != null,
            onClick = {
                val uri = st.inputUri; val target = st.target
                if (uri == null || target == null) return@GlassButton
                scope.launch {
                    st.busy = true
                    // Old results are cleared first, so a failed run shows only its error.
                    st.clearResult()
                    try {
                        val out = withContext(Dispatchers.IO) {
                            val files = Converters.convert(ctx.applicationContext, uri, st.inputName, target)
                            // History is written only after convert returns; if add throws, the
                            // files are not shown and the error path runs instead.
                            history.add(files)
                            files
                        }
                        st.setResults(out)
                    } catch (t: Throwable) {
                        // An exception without a message falls back to a generic text.
                        st.setError(t.message ?: "Conversion impossible")
                    }
                    // Reached after both success and a caught failure, so busy never stays set and
                    // the button is enabled again.
                    st.busy = false
                }
            }
        )
    }
}
