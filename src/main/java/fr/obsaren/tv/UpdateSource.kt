/*
 * Fetches the latest release manifest over HTTPS, then downloads and stores the matching APK.
 * latest returns null on 204 and otherwise parses a small JSON body into an UpdateRelease.
 * download streams the file named by the release digest into a partial file and checks its length.
 * It then passes the file to UpdateFiles.verify, renames it into place and only afterwards writes
 * the manifest through AtomicFile. Both methods share the call and canceled fields, so cancel from
 * another thread stops the request in flight. Only resetCancellation clears the flag, so it must
 * run before the source is reused after a cancel.
 */
package fr.obsaren.tv

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * With redirects off, every response comes straight from the endpoint; the call timeout bounds a
 * whole download at 180 seconds.
 */
class UpdateSource(
    private val endpoint: HttpUrl = "https://updates.example/v1/updates/tv-personal".toHttpUrl(),
    private val client: OkHttpClient = Transport.strict(OkHttpClient.Builder())
        .followRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()
) {
    init {
        // Rejects non-HTTPS endpoints, embedded credentials and query strings at construction.
        require(endpoint.scheme == "https" && endpoint.username.isEmpty() && endpoint.password.isEmpty() &&
            endpoint.query == null)
    }

    /**
     * Holds the most recent request so that cancel can abort it from another thread.
     */
    @Volatile
    private var call: Call? = null

    @Volatile
    private var canceled = false

    fun resetCancellation() {
        canceled = false
    }

    fun cancel() {
        canceled = true
        call?.cancel()
    }

    fun latest(): UpdateRelease? {
        val request = Request.Builder().url(endpoint).build()
        val active = client.newCall(request)
        // The call is stored before the flag is checked, so a concurrent cancel either sees this
        // call or is caught by the check.
        call = active
        if (canceled) active.cancel()
        // A 204 status means no release is offered and yields null.
        active.execute().use { response ->
            if (response.code == 204) return null
            if (!response.isSuccessful) error("Vérification indisponible. Réessayez plus tard.")
            val body = response.body ?: error("Réponse vide.")
            val bytes = body.byteStream()?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Caps the manifest at 24,000 bytes; a larger body fails before anything
                    // beyond the cap is buffered.
                    require(output.size() + read <= 24_000)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: error("Réponse vide.")
            return UpdateRelease.parse(JSONObject(String(bytes, Charsets.UTF_8)))
        }
    }

    fun download(context: Context, release: UpdateRelease, progress: (Int) -> Unit) {
        // Bytes land here first, so the final APK name is only ever given to a complete, verified
        // file.
        val partial = File(UpdateFiles.folder(context), "download.part")
        var complete = false
        try {
            if (canceled) error("Check failed.")
            // Clears the previous manifest and APK first, so a failed run leaves neither file
            // behind.
            UpdateFiles.manifest(context).delete()
            UpdateFiles.apk(context).delete()
            val request = Request.Builder()
                .url(endpoint.newBuilder().encodedPath("/v1/updates/tv-personal/files/${release.sha256}.apk").build())
                .build()
            val active = client.newCall(request)
            call = active
            if (canceled) active.cancel()
            active.execute().use { response ->
                if (!response.isSuccessful) error("Téléchargement indisponible. Réessayez plus tard.")
                val body = response.body ?: error("Fichier vide.")
                // A length of -1 means unknown; only the copy loop's limits then apply.
                require(body.contentLength() == -1L || body.contentLength() == release.size) {
                    "Taille du fichier incorrecte."
                }
                var copied = 0L
                var lastProgress = -1
                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before every read; a cancel or interrupt aborts the call and
                            // throws, and the finally block deletes the partial file.
                            if (canceled || Thread.currentThread().isInterrupted) {
                                active.cancel()
                                throw InterruptedException()
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            require(copied <= release.size) { "Taille du fichier incorrecte." }
                            output.write(buffer, 0, read)
                            (copied * 100 / release.size).toInt().let {
                                if (it != lastProgress) { lastProgress = it; progress(it) }
                            }
                        }
                        // Forces the bytes to storage before verification and rename.
                        output.fd.sync()
                    }
                }
                require(copied == release.size) { "Téléchargement incomplet. Réessayez." }
            }
            UpdateFiles.verify(context, partial, release)
            if (canceled) error("Check failed.")
            // In this method the APK is renamed into place before the manifest exists, so a
            // manifest written here always has its APK beside it.
            check(partial.renameTo(UpdateFiles.apk(context)))
            val manifest: AtomicFile = UpdateFiles.manifest(context)
            val output = manifest.startWrite()
            try {
                output.write(release.json().toString().toByteArray(Charsets.UTF_8))
                manifest.finishWrite(output)
            } catch (e: Exception) {
                // Discards the unfinished write; the old manifest was already deleted earlier, so
                // none remains.
                manifest.failWrite(output)
                throw e
            }
            complete = true
        } finally {
            // Runs on every failure path; after a successful rename the partial name no longer
            // exists.
            if (!complete) partial.delete()
        }
    }
}
