/*
 * Checks a fixed manifest URL for a newer build, then downloads and verifies the APK it names,
 * exposing each step as Compose state on a view model. check runs first, fills release and opens
 * the dialog. download then uses that release and streams into a temporary file while hashing and
 * counting bytes. Only after size, digest and validateApk all pass does it rename the file into
 * place and set downloaded. Neither starts while the other runs, network and disk work go to the
 * IO dispatcher, and onCleared cancels anything in flight.
 */
package com.welsara.switchme.data

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateController(app: Application) : AndroidViewModel(app) {
    private val ctx: Application = app

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so a later check or
     * download still runs. Main.immediate makes the state writes after each withContext happen on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val current: PackageInfo =
        app.packageManager.getPackageInfo(app.packageName, 0)

    val versionName: String =
        current.versionName ?: current.longVersionCode.toString()

    var release by mutableStateOf<UpdateRelease?>(null)
        private set

    var busy by mutableStateOf(false)
        private set

    var status by mutableStateOf("Version installée : $versionName")
        private set

    var showDialog by mutableStateOf(false)

    var downloaded by mutableStateOf<File?>(null)
        private set

    var downloading by mutableStateOf(false)
        private set

    /**
     * Starts one interval in the past so the first automatic check passes: with elapsedRealtime at
     * 5 000, 5 000 − (−60 000) = 65 000, which is at least 60 000.
     */
    private var lastAutoCheck = -60_000L

    fun check(manual: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // Automatic checks run at most once a minute. Manual ones skip this throttle and do not
        // move lastAutoCheck.
        if (!manual && now - lastAutoCheck < 60_000L) return
        if (busy || downloading) return

        if (!manual) {
            lastAutoCheck = now
        }
        busy = true

        if (manual) {
            status = "Recherche d'une mise à jour…"
        }

        scope.launch {
            try {
                val found = withContext(Dispatchers.IO) {
                    val conn = connection("https://updates.example/latest.json")
                    try {
                        require(conn.responseCode == 200) { "Serveur indisponible" }

                        val bytes = conn.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(4096)

                            // The loop stops once more than 32 KiB are buffered, so at most one
                            // extra 4 KiB chunk is read. A 32 768-byte body ends at end of stream
                            // and passes. A 32 769-byte body leaves the loop and fails the check
                            // below.
                            while (output.size() <= 32 * 1024) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                            }

                            output.toByteArray()
                        }

                        require(bytes.size <= 32 * 1024) { "Réponse trop volumineuse" }

                        val json = JSONObject(bytes.toString(Charsets.UTF_8))

                        require(json.getString("packageName") == ctx.packageName)

                        val decoded = UpdateRelease(
                            version = json.getLong("versionCode"),
                            name = json.getString("versionName").take(40),
                            url = json.getString("apkUrl"),
                            size = json.getLong("size"),
                            sha256 = json.getString("sha256"),
                            notes = json.optString("notes").take(1500),
                        )

                        // Throws on any out-of-policy field, so found only ever holds a release
                        // whose version, URL, size and digest format passed UpdatePolicy.
                        UpdatePolicy.validate(
                            decoded.version,
                            decoded.url,
                            decoded.size,
                            decoded.sha256,
                        )

                        decoded
                    } finally {
                        conn.disconnect()
                    }
                }

                if (found.version > current.longVersionCode) {
                    // A previously downloaded APK is kept only when the same version is found
                    // again. A different version clears it, so the dialog cannot install a stale
                    // file.
                    if (release?.version != found.version) {
                        downloaded = null
                    }
                    release = found
                    status = "Version ${found.name} disponible"
                    showDialog = true
                } else {
                    release = null
                    status = "Switch-Me est à jour (${versionName})."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Automatic checks fail silently and leave the previous status text.
                if (manual) {
                    status = "Vérification impossible. Vérifiez votre connexion puis réessayez."
                }
            } finally {
                busy = false
            }
        }
    }

    fun download() {
        // The release is captured once, so a check that replaces the property mid-download does
        // not change the URL, size or digest being verified.
        val release = release ?: return
        if (downloading) return

        downloading = true
        downloaded = null

        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val directory = File(ctx.filesDir, "updates").apply { mkdirs() }
                    val temporary = File(directory, "update.part")
                    val permanent = File(directory, "Switch-Me-V${release.version}.apk")

                    val conn = connection(release.url)
                    try {
                        require(conn.responseCode == 200) { "Téléchargement indisponible" }

                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        var lastPercent = -1

                        conn.inputStream.use { input ->
                            temporary.outputStream().use { output ->
                                while (true) {
                                    // Lets onCleared stop a long download between chunks instead
                                    // of after the whole body.
                                    currentCoroutineContext().ensureActive()

                                    val read = input.read(buffer)
                                    if (read == -1) break

                                    total += read
                                    // Checked per chunk, so a body larger than the announced size
                                    // fails as soon as it goes over, before more is written.
                                    require(total <= release.size) {
                                        "Taille du fichier incorrecte"
                                    }

                                    digest.update(buffer, 0, read)
                                    output.write(buffer, 0, read)

                                    // Integer division: 65 536 bytes of a 2 000 000-byte release
                                    // gives 3. Status changes only when that value moves, so the
                                    // main thread is switched to at most about 101 times.
                                    val percent = (total * 100 / release.size).toInt()
                                    if (percent != lastPercent) {
                                        lastPercent = percent

                                        withContext(Dispatchers.Main) {
                                            status = "Téléchargement : $percent %"
                                        }
                                    }
                                }
                            }
                        }

                        // total cannot exceed size at this point, so this catches a body cut short
                        // before the announced length.
                        require(total == release.size) { "Téléchargement incomplet" }

                        val actual = digest.digest().joinToString("") { byte ->
                            "%02x".format(byte)
                        }
                        require(actual.equals(release.sha256, ignoreCase = true)) {
                            "Vérification du fichier échouée"
                        }

                        // Runs against the temporary file, so an APK with another package, version
                        // or signer set never reaches the permanent name.
                        validateApk(ctx, temporary, release.version)
                        require(temporary.renameTo(permanent)) {
                            "Impossible d'enregistrer la mise à jour"
                        }

                        permanent
                    } finally {
                        conn.disconnect()
                        // After a successful rename this deletes nothing. On any failure it
                        // removes the partial file, so update.part never outlives a download.
                        temporary.delete()
                    }
                }

                downloaded = file
                status = "Mise à jour prête à installer."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status = "Téléchargement impossible ou fichier non valide. Réessayez."
            } finally {
                downloading = false
            }
        }
    }

    private fun connection(target: String): HttpURLConnection =
        (URL(target).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Redirects are not followed, so any 3xx response fails the responseCode == 200 check.
            // Identity encoding keeps the bytes read equal to the raw body that size and digest
            // are compared against.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Accept-Encoding", "identity")
        }

    override fun onCleared() {
        scope.cancel()
    }
}

/**
 * Vérifie qu'un APK porte le même paquet, la version attendue et les mêmes
 * signatures que l'application installée.
 */
internal fun validateApk(ctx: Context, file: File, version: Long) {
    val pm = ctx.packageManager
    val flags = PackageManager.GET_SIGNING_CERTIFICATES
    val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: error("APK illisible")
    require(archive.packageName == ctx.packageName && archive.longVersionCode == version) { "APK incompatible" }

    val current = pm.getPackageInfo(ctx.packageName, flags).signingInfo?.apkContentsSigners
        ?: error("Signature absente")
    val downloaded = archive.signingInfo?.apkContentsSigners ?: error("Signature absente")
    // Signer sets must match exactly and be non-empty, so an APK with any extra or different
    // certificate is refused.
    require(current.isNotEmpty() && current.toSet() == downloaded.toSet()) { "Signature différente" }
}
