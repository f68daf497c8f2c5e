// Stand-in for the update host: the release manifest and its file, built at start from stubs/data/update.
// release.apk: `aapt package -M AndroidManifest.xml -I framework-res.apk -F release.apk`, then
// `jarsigner -keystore ../../standin.p12 -storepass changeit release.apk standin` (v1 signature).
// -Dstandin.update.mismatch=size|hash (read on each download) makes the served file not match the manifest.
package fr.obsaren.tv.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject

object UpdateStandIn {
    private const val PATH = "/v1/updates/tv-personal"

    fun register(server: HttpServer) {
        val info = JSONObject(File("stubs/data/update/release.json").readText())
        val file = File("stubs/data/update", info.getString("file")).readBytes()
        val sha256 = HttpsStandIn.sha256(file)
        val manifest = JSONObject().put("schema", 1).put("channel", "tv-personal").put("packageName", "fr.obsaren.tv")
            .put("versionCode", info.getLong("versionCode")).put("versionName", info.getString("versionName"))
            .put("minSdk", info.getInt("minSdk")).put("size", file.size).put("sha256", sha256)
            .put("signingCertificateSha256", System.getProperty("standin.update.certificate") ?: HttpsStandIn.certificateSha256())
            .put("notes", info.getString("notes"))
        server.createContext(PATH) { exchange ->
            HttpsStandIn.serve(exchange) {
                when {
                    exchange.requestMethod != "GET" -> 405 to HttpsStandIn.error("GET seulement")
                    exchange.requestURI.path == PATH -> 200 to manifest
                    exchange.requestURI.path == "$PATH/files/$sha256.apk" -> 200 to when (System.getProperty("standin.update.mismatch")) {
                        "size" -> file + 0
                        "hash" -> file.copyOf().also { it[0] = (it[0] + 1).toByte() }
                        else -> file
                    }
                    else -> 404 to HttpsStandIn.error("Fichier inconnu")
                }
            }
        }
    }
}
