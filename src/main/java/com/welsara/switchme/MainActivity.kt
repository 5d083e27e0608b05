package com.welsara.switchme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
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
import com.welsara.switchme.ui.HomeScreen
import com.welsara.switchme.ui.ImportSheet
import com.welsara.switchme.ui.LocalBackdrop
import com.welsara.switchme.ui.PdfEditScreen
import com.welsara.switchme.ui.PlusPanel
import com.welsara.switchme.ui.ReaderScreen
import com.welsara.switchme.ui.SettingsSheet
import com.welsara.switchme.ui.SignScreen
import com.welsara.switchme.ui.SignatureScreen
import com.welsara.switchme.ui.SwitchScreen
import com.welsara.switchme.ui.SwitchState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException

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
    var historyVersion by remember { mutableIntStateOf(0) }
    // Panneau « Plus » affiché par-dessus l'accueil
    var showPlus by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // 0 accueil, 1 switch, 2 édition PDF, 3 signature
    // saveable : survit à la rotation / à la recréation d'activité.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var vaultVersion by remember { mutableIntStateOf(0) }
    var readerFile by remember { mutableStateOf<File?>(null) }
    // Écran « Paramètres » affiché par-dessus l'accueil
    var showSettings by remember { mutableStateOf(false) }
    // PDF en cours de signature
    var signing by remember { mutableStateOf<File?>(null) }

    // OpenDocument yields null when the picker is cancelled.
    val pickRead = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                try {
                    // The copy runs on the IO dispatcher. Assigning the file afterwards runs back
                    // on the composition scope's dispatcher, which opens the reader.
                    readerFile = withContext(Dispatchers.IO) { openFile(appCtx, uri) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that leaving the composition is not reported as
                    // a failed read.
                    throw e
                } catch (e: Exception) {
                    Log.e("SwitchMe", "Lecture du fichier impossible", e)
                    Toast.makeText(context, "Impossible d'ouvrir ce fichier.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    val pickSign = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                try {
                    signing = withContext(Dispatchers.IO) { openFile(appCtx, uri) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("SwitchMe", "Ouverture du PDF à signer impossible", e)
                    Toast.makeText(context, "Impossible d'ouvrir ce PDF.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    var importUris by remember { mutableStateOf(emptyList<Uri>()) }
    val pickImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) importUris = uris
    }
    val pickAny = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            setInput(appCtx, sw, uri)
            tab = 1
        }
    }
    val pickShare = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                val type = withContext(Dispatchers.IO) { appCtx.contentResolver.getType(uri) } ?: "*/*"
                val send = Intent(Intent.ACTION_SEND)
                    .setType(type)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(send, null))
            }
        }
    }
    val pickMerge = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // Switches to the switch screen before the merge finishes. The input fields are filled
            // only once the PDF exists.
            tab = 1
            scope.launch {
                try {
                    val out = withContext(Dispatchers.IO) { mergeImages(appCtx, uris) }
                    // The old result is cleared before the new input is set, so it is never shown
                    // next to the new file.
                    sw.clearResult()
                    sw.inputUri = Uri.fromFile(out)
                    sw.inputName = out.name
                    // Defaults to the first target offered for the file's extension, or null when
                    // none is offered.
                    sw.target = Converters.targetsFor(FileUtils.ext(out.name)).firstOrNull()
                    withContext(Dispatchers.IO) { historyRepo.append(out) }
                    // Bumping the counter hands screens that take historyVersion a new value after
                    // the history changes.
                    historyVersion++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("SwitchMe", "Fusion des images impossible", e)
                }
            }
        }
    }
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // Stays null when the scan returned no PDF, and then nothing happens.
            val uri = GmsDocumentScanningResult.fromActivityResultIntent(res.data)?.pdf?.uri
            if (uri != null) {
                tab = 1
                scope.launch {
                    try {
                        val out = withContext(Dispatchers.IO) { openFile(appCtx, uri) }
                        sw.clearResult()
                        sw.inputUri = Uri.fromFile(out)
                        sw.inputName = out.name
                        sw.target = Converters.targetsFor(FileUtils.ext(out.name)).firstOrNull()
                        withContext(Dispatchers.IO) { historyRepo.append(out) }
                        historyVersion++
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
        onEdit   = { tab = 1 },
        onReader = { pickRead.launch(arrayOf("*/*")) },
        onSign   = { pickSign.launch(arrayOf("application/pdf")) },
        onMerge  = { pickMerge.launch(arrayOf("image/*")) },
        onScan   = { startScan(context, scanLauncher) },
        onDoc    = { tab = 2 },
        onSig    = { tab = 3 },
        onShare  = { pickShare.launch(arrayOf("*/*")) },
    )

    // ---- Fichier reçu de l'extérieur : à chaque nouvelle URI reçue, copier
    // le fichier dans le cache interne et l'ouvrir dans la visionneuse.
    LaunchedEffect(incoming.value) {
        val uri = incoming.value ?: return@LaunchedEffect
        // The effect restarts whenever incoming.value changes, cancelling this run. The finally
        // block clears the value only if it still holds this uri, so a newer URI that arrived
        // meanwhile is kept and opened by the next run.
        try {
            val f = withContext(Dispatchers.IO) { openFile(appCtx, uri) }
            readerFile = f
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
        tab != 0 && readerFile == null && signing == null && !showSettings && !showPlus,
    ) { tab = 0 }

    // BoxWithConstraints capte la taille de l'écran, nécessaire au fond.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val bitmap  = ImageBitmap.imageResource(R.drawable.bg_switchme_blur)
        val screenW = constraints.maxWidth
        val screenH = constraints.maxHeight

        // Fond recréé seulement si l'image ou la taille de l'écran change.
        val backdrop = remember(bitmap, screenW, screenH) {
            Backdrop(bitmap, screenW, screenH)
        }

        CompositionLocalProvider(LocalBackdrop provides backdrop) {
            // Pile d'écrans : accueil, switch, édition PDF, signature.
            when (tab) {
                0 -> HomeScreen(
                    actions = actions,
                    vault = vaultRepo,
                    vaultVersion = vaultVersion,
                    history = historyRepo,
                    historyVersion = historyVersion,
                    updates = updates,
                    onOpen = { readerFile = it },
                    onSettings = { showSettings = true },
                    onPlus = { showPlus = true },
                )
                1 -> SwitchScreen(
                    state = sw,
                    history = historyRepo,
                    onPickInput = { pickAny.launch(arrayOf("*/*")) },
                    onConverted = { historyVersion++ },
                    onBack = { tab = 0 },
                )
                2 -> PdfEditScreen(onBack = { tab = 0 })
                else -> SignatureScreen(onBack = { tab = 0 })
            }

            // Overlays are declared after the tab screen so they draw above it.
            readerFile?.let { ReaderScreen(file = it, onClose = { readerFile = null }) }
            signing?.let {
                SignScreen(file = it, onClose = {
                    signing = null
                    historyVersion++
                })
            }
            if (showSettings) {
                SettingsSheet(
                    vault = vaultRepo,
                    updates = updates,
                    onImport = { pickImport.launch(arrayOf("*/*")) },
                    onDismiss = { showSettings = false },
                )
            }
            // The sheet stays visible exactly while importUris is non-empty, so emptying the list
            // dismisses it.
            if (importUris.isNotEmpty()) {
                ImportSheet(
                    uris = importUris,
                    onImport = { passphrase ->
                        val uris = importUris
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { vaultRepo.importBackup(appCtx, uris, passphrase) }
                                vaultVersion++
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.e("SwitchMe", "Import du coffre impossible", e)
                                Toast.makeText(context, "Import impossible.", Toast.LENGTH_LONG).show()
                            }
                            // Closes the sheet after success or a handled failure. A cancellation
                            // is rethrown first and skips this line.
                            importUris = emptyList()
                        }
                    },
                    onDismiss = { importUris = emptyList() },
                )
            }
            if (showPlus) PlusPanel(onDismiss = { showPlus = false })
        }
    }
}

/** Renseigne l'entrée sélectionnée dans l'état du switch. */
private fun setInput(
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

/** Assemble les images choisies dans un PDF neuf, une image par page. */
private fun mergeImages(context: Context, uris: List<Uri>): File {
    // The name counts the URIs picked, not the pages written, and does not depend on which images
    // were picked. Merging any three images gives "fusion_3_pages.pdf", and a later three-image
    // merge overwrites it.
    val out = File(context.cacheDir, "fusion_${uris.size}_pages.pdf")
    val pdf = PdfDocument()
    try {
        // An image that cannot be opened or decoded is skipped. The page number stays its 1-based
        // position in the pick list, so picking A, B, C where B fails gives pages 1 and 3.
        uris.forEachIndexed { index, uri ->
            val bitmap = context.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it) }
                ?: return@forEachIndexed
            // The page is sized to the bitmap in PDF points, so a 3000×4000 pixel image gives a
            // 3000×4000 point page drawn at its origin.
            val page = pdf.startPage(
                PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, index + 1).create()
            )
            page.canvas.drawBitmap(bitmap, 0f, 0f, null)
            pdf.finishPage(page)
            bitmap.recycle()
        }
        out.outputStream().use { pdf.writeTo(it) }
    } finally {
        // Closes the document even when decoding or writing throws.
        pdf.close()
    }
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
    val startScanIntent = GmsDocumentScanning.getClient(options).getStartScanIntent(activity)
    startScanIntent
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
