// Stand-in for Switch-Me's update server (https://updates.example, not reachable here): over HTTPS
// on 127.0.0.1:443, /latest.json describes the newest APK of a folder (package, versionCode and
// versionName read from the APK, its size and SHA-256) and /<name>.apk serves each APK. The build
// makes its key (build/updates-prepare.sh); pom.xml's argLine sends updates.example here and
// trusts its certificate.
package com.welsara.switchme.host

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(folder: File) : Closeable {
    private val apks = folder.listFiles { f -> f.name.endsWith(".apk") }.orEmpty().toList()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val (apk, info) = apks.map { it to pm.getPackageArchiveInfo(it.path, 0)!! }.maxBy { it.second.longVersionCode }
        val latest = JSONObject()
            .put("packageName", info.packageName)
            .put("versionCode", info.longVersionCode)
            .put("versionName", info.versionName)
            .put("apkUrl", "https://updates.example/${apk.name}")
            .put("size", apk.length())
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
            .toString().toByteArray()

        val keys = KeyStore.getInstance("PKCS12").apply { File("target/updates/server.p12").inputStream().use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = if (path == "/latest.json") latest else apks.find { "/${it.name}" == path }?.readBytes()
            if (body == null) ex.sendResponseHeaders(404, -1)
            else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private companion object {
        val PASS = "changeit".toCharArray()
    }
}
