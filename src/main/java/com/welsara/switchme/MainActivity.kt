package com.welsara.switchme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.core.content.IntentCompat
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.welsara.switchme.data.Converters
import com.welsara.switchme.data.FileUtils
import com.welsara.switchme.data.HistoryRepository
import com.welsara.switchme.data.UpdateController
import com.welsara.switchme.data.VaultRepository
import com.welsara.switchme.ui.Backdrop
import com.welsara.switchme.ui.HomeActions
import com.welsara.switchme.ui.LocalBackdrop
import com.welsara.switchme.ui.SwitchMeTheme
import com.welsara.switchme.ui.SwitchState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    private val updates: UpdateController by viewModels()
    // Fichier reçu de l'extérieur (ACTION_VIEW / ACTION_SEND), consommé par SwitchMeApp.
    private val incoming = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity has already handled its starting intent.
        if (savedInstanceState == null) receive(intent)
        setContent { SwitchMeTheme { SwitchMeApp(incoming, updates) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    // Vérification automatique à chaque retour au premier plan (limitée par UpdateController).
    override fun onResume() {
        super.onResume()
        updates.check()
    }

    private fun receive(intent: Intent?) {
        val uri = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        }
        if (uri != null) incoming.value = uri
    }
}

@Composable
fun SwitchMeApp(
    // URI reçue de l'extérieur ; non-null => ouvrir ce fichier dans la
    // visionneuse. Remise à null après traitement pour ne pas la rouvrir à
    // chaque recomposition.
    incoming: MutableState<Uri?>,
    updates: UpdateController,
) {
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val vaultRepo = remember { VaultRepository(appCtx) }
    val sw = remember { SwitchState() }
    val historyRepo = remember { HistoryRepository(appCtx) }
    val historyVersion = remember { mutableIntStateOf(0) }
    // Panneau « Plus » affiché par-dessus l'accueil
    val showPlus = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // 0 accueil, 1 switch, 2 coffre, 3 historique
    // saveable : survit à la rotation / à la recréation d'activité.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val vaultVersion = remember { mutableIntStateOf(0) }
    val readerFile = remember { mutableStateOf<File?>(null) }
    // Écran « Paramètres » affiché par-dessus l'accueil
    val showSettings = remember { mutableStateOf(false) }
    // PDF en cours de signature
    val signing = remember { mutableStateOf<File?>(null) }

    // OpenDocument yields null when the picker is cancelled.
    val pickRead = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { pickRead(context, appCtx, uri, readerFile) }
    }
    val pickSign = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { pickSign(context, appCtx, uri, signing) }
    }
    val importUris = remember { mutableStateOf(emptyList<Uri>()) }
    val pickImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) importUris.value = uris
    }
    val pickAny = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            setInput(appCtx, sw, uri)
            tab.intValue = 1
        }
    }
    val pickShare = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { pickShare(context, appCtx, uri) }
    }
    val pickMerge = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // Switches to the switch screen before the merge finishes; pickMerge shows its progress.
            tab.intValue = 1
            scope.launch { pickMerge(sw, uris, appCtx, historyRepo, historyVersion) }
        }
    }
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // Stays null when the scan returned no PDF, and then nothing happens.
            val uri = GmsDocumentScanningResult.fromActivityResultIntent(res.data)?.pdf?.uri
            if (uri != null) {
                tab.intValue = 1
                scope.launch {
                    try {
                        val out = withContext(Dispatchers.IO) { openFile(appCtx, uri) }
                        sw.clearResult()
                        sw.inputUri = Uri.fromFile(out)
                        sw.inputName = out.name
                        sw.target = Converters.targetsFor(FileUtils.ext(out.name)).firstOrNull()
                        withContext(Dispatchers.IO) { historyRepo.add(listOf(out)) }
                        historyVersion.intValue++
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("SwitchMe", "Import du scan impossible", e)
                        Toast.makeText(context, "Impossible d'importer le scan.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    val actions = HomeActions(
        onConvert = { tab.intValue = 1 },
        onRead    = { pickRead.launch(arrayOf("*/*")) },
        onSign    = { pickSign.launch(arrayOf("application/pdf")) },
        onMerge   = { pickMerge.launch(arrayOf("image/*")) },
        onScan    = { startScan(context, scanLauncher) },
        onVault   = { tab.intValue = 2 },
        onHistory = { tab.intValue = 3 },
        onShare   = { pickShare.launch(arrayOf("*/*")) },
    )

    // ---- Fichier reçu de l'extérieur : à chaque nouvelle URI reçue, copier
    // le fichier dans le cache interne et l'ouvrir dans la visionneuse.
    LaunchedEffect(incoming.value) {
        val uri = incoming.value ?: return@LaunchedEffect
        // The effect restarts whenever incoming.value changes, cancelling this run. The finally
        // block clears the value only if it still holds this uri, so a newer URI that arrived
        // meanwhile is kept and opened by the next run.
        try {
            val f = withContext(Dispatchers.IO) { resolveSharedFile(appCtx, uri) }
            readerFile.value = f
        } catch (e: CancellationException) {
            // Annulation : on propage.
            throw e
        } catch (e: Exception) {
            // Échec : on journalise et on prévient l'utilisateur.
            Log.e("SwitchMe", "Ouverture du fichier externe impossible", e)
            Toast.makeText(
                context,
                "Impossible d'ouvrir ce fichier. Vérifiez qu'il est téléchargé " +
                    "et accessible.",
                Toast.LENGTH_LONG,
            ).show()
        } finally {
            // Toujours consommer la requête : évite de la retenter à chaque
            // recomposition.
            if (incoming.value == uri) incoming.value = null
        }
    }
    // Retour système (geste/bouton Précédent) intercepté à l'échelle de
    // l'app : ferme la fiche courante et revient à l'accueil. Actif
    // uniquement hors accueil (tab != 0) et sans visionneuse, signature,
    // Paramètres ni panneau « Plus » au-dessus.
    BackHandler(enabled =
        tab.intValue != 0 && readerFile.value == null && signing.value == null && !showSettings.value && !showPlus.value,
    ) { tab.intValue = 0 }

    // BoxWithConstraints capte la taille de l'écran, nécessaire au fond.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val bitmap  = ImageBitmap.imageResource(R.drawable.bg_switchme_blur)
        val screenW = constraints.maxWidth
        val screenH = constraints.maxHeight

        // Fond recréé seulement si l'image ou la taille de l'écran change.
        val backdrop = remember(bitmap, screenW, screenH) {
            Backdrop(bitmap, screenW.toFloat(), screenH.toFloat())
        }

        CompositionLocalProvider(LocalBackdrop provides backdrop) {
            SwitchMeAppContent(
                appCtx, tab, historyRepo, scope, vaultRepo, context, updates, showSettings, actions, sw,
                vaultVersion, readerFile, historyVersion, showPlus, signing, pickAny, pickImport, importUris,
            )
        }
    }
}

/** Renseigne l'entrée sélectionnée dans l'état du switch. */
internal fun setInput(
    context: Context,
    sw: SwitchState,
    uri: Uri,
) {
    val name = FileUtils.nameWithExt(context, uri)
    // Clears the previous result before the new input replaces the old one.
    sw.clearResult()
    sw.inputUri = uri
    sw.inputName = name
    sw.target = Converters.targetsFor(FileUtils.ext(name)).firstOrNull()
}

/** Copie le contenu de [uri] dans le cache interne et renvoie le fichier obtenu. */
private fun openFile(context: Context, uri: Uri): File {
    // Seul le dernier segment du nom est gardé : le fichier reste dans le cache.
    val name = File(FileUtils.nameWithExt(context, uri)).name
    // Files with the same name share one cache path, so a later copy overwrites an earlier one.
    val out = File(context.cacheDir, name)
    // A null stream becomes an exception so every caller handles it in its existing catch.
    val input = context.contentResolver.openInputStream(uri)
        ?: throw FileNotFoundException(uri.toString())
    // Both streams are closed even if the copy fails midway.
    input.use { src -> out.outputStream().use { src.copyTo(it) } }
    return out
}

private fun startScan(
    context: Context,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) {
    // Without an Activity no scan intent can be requested, so the call does nothing.
    val activity = context as? Activity ?: return
    val options = GmsDocumentScannerOptions.Builder()
        .setGalleryImportAllowed(true)
        .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
        .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
        .build()
    // Le résultat revient via le lanceur ; en cas d'échec, on prévient
    // l'utilisateur.
    GmsDocumentScanning.getClient(options).getStartScanIntent(activity)
        .addOnSuccessListener { intentSender ->
            launcher.launch(IntentSenderRequest.Builder(intentSender).build())
        }
        .addOnFailureListener {
            Toast.makeText(
                context,
                "Scanner indisponible (services Google Play requis)",
                Toast.LENGTH_LONG,
            ).show()
        }
}
