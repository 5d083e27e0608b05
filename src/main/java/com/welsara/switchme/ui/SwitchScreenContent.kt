/*
 * Drives the Switch tab, where the user picks a file, chooses a target format, converts, then
 * views or saves what was produced. SwitchState carries the whole flow. The OpenDocument picker
 * hands the chosen URI to setInput. The input name's extension selects the target list that
 * SwitchScreenContent shows. Its convert button runs Converters.convert and history.add on the IO
 * dispatcher and stores the output in st.results, which makes the results card appear. That card
 * gets the save launchers plus the pendingSave and showSavePicker holders. onCreated copies
 * whatever file is in pendingSave, so that file must be set before a CreateDocument launcher
 * fires.
 */
package com.welsara.switchme.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsara.switchme.data.Converters
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.Fmt
import com.welsara.switchme.data.HistoryRepository
import com.welsara.switchme.data.VaultRepository
import com.welsara.switchme.setInput
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own. SwitchScreen builds a new one on each recomposition without remember,
 * so everything that must persist lives in st.
 */
private class SwitchScreenContent(
    private val st: SwitchState,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val history: HistoryRepository,
    private val targets: List<Fmt>
) {
    /**
     * Written as a ColumnScope extension so it can be called through with(...) inside a GlassCard
     * column.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(text = "Convertir en", color = SM.text, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A chip counts as selected by equality with st.target. Tapping it sets the target,
            // which is one of the two conditions for enabling the convert button.
            targets.forEach { fmt ->
                GlassChip(
                    text = fmt.label,
                    selected = st.target == fmt,
                    onClick = { st.target = fmt }
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        // enabled does not check inputUri. Content is only shown once inputUri is set, and onClick
        // still copies both values and bails out if either is null.
        GlassButton(
            text = if (st.busy) "Conversion en cours…" else "Convertir",
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Rounded.AutoAwesome,
            enabled = !st.busy && st.target != null,
            onClick = {
                val uri = st.inputUri; val target = st.target
                if (uri == null || target == null) return@GlassButton
                scope.launch {
                    // busy goes true before any work, which disables the button and switches its
                    // label, so a second tap cannot start a parallel conversion.
                    st.busy = true
                    st.clearResult()
                    try {
                        // Conversion and the history write share one IO block. If history.add
                        // throws, the files are not shown and the failure message lands in
                        // st.error instead.
                        val out = withContext(Dispatchers.IO) {
                            val files = Converters.convert(ctx.applicationContext, uri, st.inputName, target)
                            history.add(files)
                            files
                        }
                        st.results = out
                    } catch (t: Throwable) {
                        // A throwable without a message falls back to the generic text.
                        st.error = t.message ?: "Conversion impossible"
                    }
                    // Runs after both success and a caught failure, so the button comes back
                    // either way.
                    st.busy = false
                }
            }
        )
    }
}

/** Onglet Switch : choix du fichier, format cible, conversion, puis les fichiers produits. */
@Composable
fun SwitchScreen(
    repo: VaultRepository,
    history: HistoryRepository,
    st: SwitchState,
    onSaved: () -> Unit,
    onView: (File) -> Unit
) {
    val ctx = LocalContext.current
    // Jobs launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The file waiting for a CreateDocument answer, and the vault picker's visibility.
    val pendingSave = remember { mutableStateOf<File?>(null) }
    val showSavePicker = remember { mutableStateOf(false) }

    // uri is null when the picker is dismissed, and the current input is then kept.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) setInput(ctx, st, uri)
    }
    // Un seul rappel pour les six types : copie pendingSave vers l'URI choisi.
    val onCreated: (Uri?) -> Unit = { dest ->
        val f = pendingSave.value
        if (dest != null && f != null) scope.launch {
            // The copy runs on the IO dispatcher. Its Boolean result only chooses which toast to
            // show.
            val ok = withContext(Dispatchers.IO) { copyLauncherFile(ctx, f, dest) }
            Toast.makeText(ctx, if (ok) "✓ ${f.name} enregistré" else "Enregistrement impossible",
                Toast.LENGTH_LONG).show()
        }
        pendingSave.value = null
    }
    // CreateDocument fixes its MIME type when it is built, so each output type needs its own
    // launcher. All of them route to the same onCreated.
    val savePdf = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf"), onCreated)
    val saveDocx = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.wordprocessingml.document"), onCreated)
    val saveXlsx = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), onCreated)
    val saveCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv"), onCreated)
    val savePng = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png"), onCreated)
    val saveTxt = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain"), onCreated)
    // st.results is read when the folder is picked, not when the launcher was created, so it saves
    // whatever results exist at that moment.
    val saveTree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) scope.launch { saveTreeAndNotify(ctx, st.results, tree) }
    }

    Column(
        Modifier.fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 170.dp), verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        SectionTitle("Switch", "Convertis tes fichiers en un geste.")

        GlassCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge and the target list both come from FileUtils.ext of the stored name,
                // so the shown name decides which conversions are offered.
                FormatBadge(FileUtils.ext(st.inputName))
                Spacer(Modifier.width(12.dp))
                Text(st.inputName.ifEmpty { "Aucun fichier choisi" }, color = SM.text,
                    fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GlassButton("Choisir un fichier", Modifier.weight(1f), Icons.Rounded.UploadFile) {
                    pick.launch(arrayOf("*/*"))
                }
                // Copied into a local so the null check smart-casts. Reading st.inputUri twice
                // would not allow that, because it is a mutable property.
                val uri = st.inputUri
                if (uri != null) {
                    GlassButton("Lire", icon = Icons.Rounded.Visibility, primary = false) {
                        scope.launch { readInputFile(ctx, uri, st, onView) }
                    }
                }
            }
        }

        // With no input, only the supported-formats text appears. Once a file is chosen, the
        // target list replaces it.
        if (st.inputUri == null) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text(Converters.SUPPORTED_INFO, color = SM.textDim, fontSize = 13.sp, lineHeight = 20.sp)
            }
        } else {
            val targets = Converters.targetsFor(FileUtils.ext(st.inputName))
            GlassCard(Modifier.fillMaxWidth()) {
                if (targets.isEmpty()) {
                    Text("Ce format ne se convertit pas encore.", color = SM.textDim, fontSize = 13.sp)
                } else {
                    // with(...) brings the ColumnScope extension Content into reach on the fresh
                    // SwitchScreenContent.
                    with(SwitchScreenContent(st, scope, ctx, history, targets)) { Content() }
                }
            }
        }

        st.error?.let { Text(it, color = SM.danger, fontSize = 14.sp) }

        // The results card exists only while st.results is non-empty. Clearing results at the
        // start of a conversion hides it until new files arrive.
        if (st.results.isNotEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                SwitchScreenColumnContent(st, onView, savePdf, saveDocx, saveXlsx, saveCsv, savePng, saveTxt,
                    ctx, saveTree, pendingSave, showSavePicker)
            }
        }
    }

    // Picking a category hides the dialog first, then saves every current result into that
    // category and calls onSaved through saveFilesAndNotify.
    if (showSavePicker.value) {
        CategoryPickerDialog("Ranger dans le coffre-fort…", null, onPick = { cat ->
            showSavePicker.value = false
            scope.launch { saveFilesAndNotify(ctx, st.results, repo, cat, onSaved) }
        }, onDismiss = { showSavePicker.value = false })
    }
}
