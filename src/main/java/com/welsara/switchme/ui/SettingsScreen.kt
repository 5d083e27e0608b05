/*
 * Renders a stateless settings page. Every value shown comes in as a parameter, and every action
 * goes back to the caller through a callback, so the screen keeps no state beyond its scroll
 * position. Content is a header row followed by four cards in a scrolling column, drawn over a
 * background inside a Box. The system back gesture and the header arrow both call onClose. A new
 * history count or update status appears only after the caller recomposes this screen with updated
 * arguments.
 */
package com.welsara.switchme.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsScreen(
    vaultInfo: String,
    historyCount: Int,
    versionName: String,
    updateStatus: String,
    updateBusy: Boolean,
    onCheckUpdates: () -> Unit,
    onClearHistory: () -> Unit,
    onClearCache: () -> Unit,
    onClose: () -> Unit,
) {
    // BackHandler catches the system back press while this composable is in composition and sends
    // it to the same onClose as the arrow button.
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize()) {
        // It is drawn before the Column inside the Box, so the background sits under the scrolling
        // content.
        AuroraBackground()
        // Modifier order matters here. The inset padding comes before verticalScroll, so content
        // stays clear of the system bars. The inner padding comes after it, so that padding
        // scrolls with the content.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Retour", onClose)
                Text("Réglages", color = SM.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }

            GlassCard(Modifier.fillMaxWidth()) {
                Text("Coffre-fort", color = SM.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // vaultInfo is shown exactly as received; the caller does any formatting.
                Text(vaultInfo, color = SM.violet, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                Text(
                    "Code d'accès : bientôt disponible. Il protégera l'ouverture du coffre-fort.",
                    color = SM.textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp),
                )
            }

            GlassCard(Modifier.fillMaxWidth()) {
                Text("Historique", color = SM.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    "$historyCount fichier(s) conservé(s) sur l'appareil.",
                    color = SM.textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                )
                // The last argument is historyCount > 0. With a count of 0 the button gets false;
                // with a count of 3 it gets true.
                GlassButton("Effacer l'historique", Modifier.fillMaxWidth(), Icons.Rounded.Delete, false, historyCount > 0) { onClearHistory() }
            }

            GlassCard(Modifier.fillMaxWidth()) {
                Text("Stockage temporaire", color = SM.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Supprime les copies de lecture et les anciens scans. Le coffre-fort n'est pas touché.",
                    color = SM.textDim,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                )
                // Unlike the history button, no condition is passed here. The cache can be cleared
                // whatever the history count.
                GlassButton("Vider le cache", Modifier.fillMaxWidth(), Icons.Rounded.Delete, false) { onClearCache() }
            }

            GlassCard(Modifier.fillMaxWidth()) {
                Text("À propos", color = SM.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(updateStatus, color = SM.text, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
                // enabled follows updateBusy. While a check runs the button is disabled, so
                // onCheckUpdates cannot be called again until the caller clears the flag.
                GlassButton("Vérifier les mises à jour", Modifier.fillMaxWidth(), primary = false, enabled = !updateBusy) { onCheckUpdates() }
                Text(
                    "Switch-Me · Version $versionName · by Bluefield Studio",
                    color = SM.textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
                )
                Text(
                    "Tes fichiers restent sur ton téléphone. Le scanner de documents utilise les services Google Play.",
                    color = SM.textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp),
                )
            }
            // An empty Box with only bottom padding takes up 24dp of height. Together with the
            // 12dp spacing before it, it leaves trailing space at the end of the scrolled column.
            Box(Modifier.padding(bottom = 24.dp))
        }
    }
}
