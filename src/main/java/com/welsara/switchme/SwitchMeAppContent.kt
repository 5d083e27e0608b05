/*
 * Lays out the root screen as one Box: an app header and the tab body driven by tab.intValue (0
 * home, 1 Switch, 2 vault, anything else history), a bottom navigation bar, and overlays for
 * viewing, signing, importing, settings and updates. All screen state lives in MutableState
 * holders passed in by the caller, so each overlay opens by setting its holder and closes by
 * clearing it. The viewer and signer hand files to the Switch tab by filling switchState and
 * setting tab to 1. vaultVersion and historyVersion are counters bumped after writes so the
 * screens that read them get a new argument.
 */
package com.welsara.switchme

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsara.switchme.data.Converters
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.HistoryRepository
import com.welsara.switchme.data.UpdateController
import com.welsara.switchme.data.VaultRepository
import com.welsara.switchme.ui.AppHeader
import com.welsara.switchme.ui.AuroraBackground
import com.welsara.switchme.ui.CategoryPickerDialog
import com.welsara.switchme.ui.GlassNavBar
import com.welsara.switchme.ui.HistoryScreen
import com.welsara.switchme.ui.HomeActions
import com.welsara.switchme.ui.HomeScreen
import com.welsara.switchme.ui.SM
import com.welsara.switchme.ui.SettingsScreen
import com.welsara.switchme.ui.SignScreen
import com.welsara.switchme.ui.SwitchScreen
import com.welsara.switchme.ui.SwitchState
import com.welsara.switchme.ui.UpdateDialog
import com.welsara.switchme.ui.VaultScreen
import com.welsara.switchme.ui.ViewerScreen

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** App shell: aurora background, header, bottom tab navigation and overlays. */
@Composable
internal fun SwitchMeAppContent(
    appCtx: Context,
    tab: MutableIntState,
    history: HistoryRepository,
    scope: CoroutineScope,
    repo: VaultRepository,
    ctx: Context,
    updates: UpdateController,
    showSettings: MutableState<Boolean>,
    actions: HomeActions,
    switchState: SwitchState,
    vaultVersion: MutableIntState,
    viewing: MutableState<File?>,
    historyVersion: MutableIntState,
    showPlus: MutableState<Boolean>,
    signing: MutableState<File?>,
    pickAny: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pickImport: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    importUris: MutableState<List<Uri>>,
) {
    // Box stacks children in declaration order, so each overlay further down draws over the tabs
    // and over the overlays declared above it.
    Box(Modifier.fillMaxSize()) {
        AuroraBackground()
        // Only the status bar inset is applied here; the floating nav column pads itself for the
        // navigation bar.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            AppHeader(
                tagline = when (tab.intValue) {
                    0 -> "Vos fichiers, en toute liberté."
                    1 -> "Convertir · Simplifier · Emporter partout"
                    2 -> "Tes fichiers, en sécurité"
                    else -> "Tes dernières actions"
                },
                onSettings = { showSettings.value = true },
            )
            // weight(1f) gives the tab body all height left under the header.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab.intValue) {
                    0 -> HomeScreen(actions)
                    // The first lambda bumps vaultVersion after a conversion, so VaultScreen is
                    // recomposed with a new version value on its next display.
                    1 -> SwitchScreen(repo, history, switchState,
                        { vaultVersion.intValue++ }, { f -> viewing.value = f })
                    2 -> VaultScreen(repo, vaultVersion.intValue, { f -> viewing.value = f })
                    else -> HistoryScreen(history, historyVersion.intValue, { f -> viewing.value = f })
                }
            }
        }
        // Floating bottom bar (liquid glass) + signature
        Column(
            Modifier.align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The third callback opens the import menu instead of switching tab.
            GlassNavBar(tab.intValue, { tab.intValue = it }, { showPlus.value = true })
            Text("by Example Studio", color = SM.text,
                fontSize = 12.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 6.dp))
        }
        // Document viewer overlay
        viewing.value?.let { f ->
            ViewerScreen(f, { viewing.value = null },
                onConvert = if (Converters.targetsFor(FileUtils.ext(f.name)).isNotEmpty()) ({
                    // Old results are cleared first so the Switch tab shows only the file being
                    // handed over.
                    switchState.clearResult()
                    switchState.inputUri = FileUtils.uriFor(appCtx, f)
                    switchState.inputName = f.name
                    // onConvert exists only when targetsFor is non-empty, so firstOrNull picks the
                    // first offered target and is not null here.
                    switchState.target = Converters.targetsFor(FileUtils.ext(f.name)).firstOrNull()
                    tab.intValue = 1
                    // Closing the viewer in the same click lets the Switch tab show instead of the
                    // overlay.
                    viewing.value = null
                }) else null,
                onSign = if (FileUtils.ext(f.name) == "pdf") ({
                    // Setting signing and clearing viewing swaps one overlay for the other; onSign
                    // is offered only when FileUtils.ext returns "pdf".
                    signing.value = f
                    viewing.value = null
                }) else null)
        }
        // PDF signature overlay
        signing.value?.let { f ->
            SignScreen(f, { signing.value = null }) { out ->
                history.add(listOf(out))
                // The bump makes HistoryScreen receive a changed argument so the new entry can
                // show.
                historyVersion.intValue++
                // Hand the signed file to the Switch tab
                switchState.clearResult()
                // No input URI is set because the signed output already exists; it is passed as a
                // finished result instead.
                switchState.inputUri = null
                switchState.inputName = out.name
                switchState.results = listOf(out)
                signing.value = null
                // signing is cleared before switching to tab 1, so the Switch tab shows without
                // the signer over it.
                tab.intValue = 1
            }
        }
        // Import menu opened from the nav bar's plus button
        if (showPlus.value) AlertDialog(
            onDismissRequest = { showPlus.value = false },
            title = { Text("Ajouter", color = SM.text,
                fontWeight = FontWeight.ExtraBold) },
            text = { ImportButtons(pickAny, pickImport, showPlus) },
            confirmButton = { PlusButton(showPlus) },
            containerColor = SM.sheet,
        )
        // Multi-file import → pick category
        if (importUris.value.isNotEmpty()) {
            // The dialog stays visible while importUris is non-empty, for example "3 fichier(s)"
            // after picking three files.
            CategoryPickerDialog("Ranger ${importUris.value.size} fichier(s) dans…", null,
                { cat ->
                    val uris = importUris.value
                    // The list is copied to uris and then cleared, so the dialog closes at once
                    // and the same files cannot be imported twice by a second choice.
                    importUris.value = emptyList()
                    // The import runs in scope outside composition; it gets vaultVersion and tab
                    // so it can refresh and move the UI when done.
                    scope.launch { importAndNotify(ctx, cat, uris, repo, vaultVersion, tab) }
                },
                { importUris.value = emptyList() })
        }
        // vaultInfo is rebuilt on each recomposition while settings are open; two files of 1000
        // and 500 bytes give a count of 2 and 1500 passed to formatSize.
        if (showSettings.value) SettingsScreen(
            vaultInfo = run { val l = repo.list(null); "${l.size} document(s) · ${FileUtils.formatSize(l.sumOf { it.size })}" },
            historyCount = history.list().size,
            versionName = updates.versionName,
            updateStatus = updates.status,
            updateBusy = updates.busy || updates.downloading,
            onCheckUpdates = { updates.check(manual = true) },
            onClearHistory = {
                history.list().forEach { history.delete(it) }
                historyVersion.intValue++
                showSettings.value = false
                Toast.makeText(ctx, "Historique effacé", Toast.LENGTH_SHORT).show()
            },
            onClearCache = {
                scope.launch(Dispatchers.IO) { clearCacheDir(appCtx) }
                Toast.makeText(ctx, "Cache vidé", Toast.LENGTH_SHORT).show()
            },
            onClose = { showSettings.value = false },
        )
        // UpdateDialog is always composed as the last, topmost child; whether it shows anything is
        // decided inside it from updates.
        UpdateDialog(updates)
    }
}
