/*
 * Runs an encrypted local-network remote-control service for the TV app and handles pairing of
 * phones and computers with it. initialize registers the activity lifecycle callbacks and starts
 * the server only when a remote was paired before; otherwise showPairing starts it. start binds a
 * TLS socket with a keystore certificate, advertises it over DNS-SD and accepts connections, each
 * parsed as one small HTTP request by serve and routed by handle. The pairing paths trade a
 * short-lived secret or manual code for a bearer token, whose hash is kept in preferences; every
 * other path needs that token and runs on the main thread through ui against the resumed activity.
 * The pairing secret, deadline, dialog and manual code are shared by the main thread and request
 * threads and are guarded by the object's monitor.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.InputFilter
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inspector.WindowInspector
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Principal
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.security.auth.x500.X500Principal

import org.json.JSONObject

object RemoteHub : Application.ActivityLifecycleCallbacks {
    /**
     * Set once by initialize; prefs, start and the volume commands read it, so nothing here may
     * run before initialize.
     */
    private lateinit var context: Context
    private val main = Handler(Looper.getMainLooper())
    /**
     * Four workers shared by server startup, pairing preparation and request serving.
     */
    private val network = Executors.newFixedThreadPool(4)
    /**
     * Non-null once start has bound the listener, and start returns early while it is set, so only
     * one listener and one accept thread are created.
     */
    private var server: SSLServerSocket? = null
    /**
     * Weak so that finished activities are not kept alive; the pause callback clears it, and ui
     * requests without a resumed activity get 409.
     */
    private var active = WeakReference<Activity>(null)
    /**
     * Unlike active, this is not cleared on pause, so /v1/play can still reach the catalogue while
     * PlaybackActivity is in front.
     */
    private var catalogueActivity = WeakReference<MainActivity>(null)
    private var fingerprint = ""
    /**
     * A blank value means no pairing window is open; pairingData sets it and successful pairing,
     * expiry, dismissal or revocation blank it.
     */
    private var pairingSecret = ""
    /**
     * Epoch milliseconds after which both pairing paths refuse; pairingData sets it 180,000 ms (3
     * minutes) ahead.
     */
    private var pairingUntil = 0L
    private var pairingDialog: AlertDialog? = null
    private val manualPairing = ManualPairing()
    /**
     * The last text field handed to a remote, paired with inputId; target issues a new id whenever
     * a different field takes focus.
     */
    private var input = WeakReference<EditText>(null)
    private var inputId = ""
    private val random = SecureRandom()
    /**
     * Caps concurrent serve calls at four, matching the pool size; extra connections are closed at
     * once instead of being queued.
     */
    private val slots = Semaphore(4)

    /**
     * 32 random bytes as URL-safe Base64 without padding or line breaks, which gives 43
     * characters; used for secrets, bearer tokens, input ids and, cut to 12 characters, the device
     * id.
     */
    private fun token() = ByteArray(32).also(random::nextBytes).let {
        Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
    /**
     * Preference keys are built from this SHA-256 digest of a token, so the raw bearer token is
     * never stored; paired recomputes it for each request.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "".format(it) }
    /**
     * Holds deviceId, the TV name and one "client:" entry per paired remote, with that remote's
     * label as the value.
     */
    private fun prefs() = context.getSharedPreferences("remote-devices", Context.MODE_PRIVATE)

    @Synchronized
    fun initialize(application: Application) {
        // A second call returns here, so the lifecycle callbacks are registered only once.
        if (::context.isInitialized) return
        context = application
        application.registerActivityLifecycleCallbacks(this)
        // Listen again only when remotes have been paired before.
        if (prefs().all.keys.any { it.startsWith("client:") }) network.execute { runCatching { start() } }
    }

    @Synchronized
    private fun start() {
        // Runs under the object's lock, so concurrent calls from initialize and showPairing cannot
        // bind two listeners.
        if (server != null) return
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = "obsaren.remote.tls.v2"
        // The key pair is made only on the first run; later runs reuse the stored entry, so the
        // advertised fingerprint stays the same while that key exists.
        if (!store.containsAlias(alias)) {
            KeyPairGenerator.getInstance("", "AndroidKeyStore").apply {
                // The certificate is valid from one day back (86,400,000 ms) to 315,360,000,000 ms
                // ahead, which is 3,650 days.
                initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec(""))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256,
                        KeyProperties.DIGEST_SHA512)
                    .setCertificateSubject(X500Principal("CN=Obsaren TV"))
                    .setCertificateNotBefore(Date(System.currentTimeMillis() - 86_400_000))
                    .setCertificateNotAfter(Date(System.currentTimeMillis() + 315_360_000_000))
                    .build())
                generateKeyPair()
            }
        }
        // Element 0 is the leaf certificate; its SHA-256 digest is both advertised and put in the
        // QR payload.
        val chain = store.getCertificateChain(alias).map { it as X509Certificate }.toTypedArray()
        fingerprint = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
            .joinToString("") { "".format(it) }
        // Serves only the keystore alias: the server methods offer it, getPrivateKey loads its key
        // on demand, and the client methods return null because this side never acts as a TLS
        // client.
        val keyManager = object : X509ExtendedKeyManager() {
            override fun getPrivateKey(name: String?) = if (name == alias) store.getKey(alias, null) as PrivateKey else null
            override fun getCertificateChain(name: String?) = if (name == alias) chain else null
            override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?) =
                alias.takeIf { keyType?.startsWith("") == true }
            override fun chooseEngineServerAlias(keyType: String?, issuers: Array<Principal>?, engine: SSLEngine?) =
                alias.takeIf { keyType?.startsWith("") == true }
            override fun getServerAliases(keyType: String?, issuers: Array<Principal>?) =
                if (keyType?.startsWith("") == true) arrayOf(alias) else null
            override fun chooseClientAlias(keyTypes: Array<out String>?, issuers: Array<Principal>?, socket: Socket?) = null
            override fun getClientAliases(keyType: String?, issuers: Array<Principal>?) = null
        }
        val tls = SSLContext.getInstance("TLS")
        // No client certificate is asked for; callers are authenticated only by the bearer token
        // checked in handle.
        tls.init(arrayOf(keyManager), null, random)
        // Port 0 takes a free ephemeral port, so the port may differ on each launch; the DNS-SD
        // record and the pairing data report whichever port was bound.
        server = (tls.serverSocketFactory.createServerSocket(0) as SSLServerSocket).also {
            it.enabledProtocols = arrayOf("")
        }
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // Made once from a token and written with commit, so the service name and TXT records keep
        // the same id across launches.
        val id = prefs().getString("deviceId", null) ?: token().take(12).also {
            prefs().edit().putString("deviceId", it).commit()
        }
        // The registration callbacks are empty, so a failed registration is ignored and the server
        // keeps listening.
        nsd.registerService(NsdServiceInfo().apply {
            serviceName = "Obsaren-$id"; serviceType = "_obsaren-remote._tcp."; port = server!!.localPort
            setAttribute("deviceId", id); setAttribute("name", prefs().getString("name", "Obsaren TV") ?: "")
            setAttribute("fingerprint", fingerprint); setAttribute("pairing", "code-v1")
        }, NsdManager.PROTOCOL_DNS_SD, object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(service: NsdServiceInfo) {}
            override fun onRegistrationFailed(service: NsdServiceInfo, code: Int) {}
            override fun onServiceUnregistered(service: NsdServiceInfo) {}
            override fun onUnregistrationFailed(service: NsdServiceInfo, code: Int) {}
        })
        Thread {
            while (server != null && !server!!.isClosed) {
                // accept throws once the socket is closed; runCatching turns that into null and
                // the loop ends.
                val client = runCatching { server!!.accept() as SSLSocket }.getOrNull() ?: break
                // When four requests are already in progress, the new connection is closed without
                // a reply.
                if (!slots.tryAcquire()) { client.close(); continue }
                // The slot is released in finally, so a failing serve still frees it.
                network.execute { try { serve(client) } finally { slots.release() } }
            }
        }.apply { name = "ObsarenRemote"; isDaemon = true }.start()
    }

    /**
     * A French menu with three actions: pairing, renaming the TV, and revoking every stored
     * remote.
     */
    fun show(activity: Activity) {
        val actions = arrayOf<CharSequence>("Associer un Mac, iPhone ou iPad",
            "Renommer cette télévision", "Révoquer toutes les télécommandes")
        AlertDialog.Builder(activity).setTitle("Télécommande Obsaren")
            .setItems(actions) { _, which -> when (which) {
                0 -> showPairing(activity)
                // Inside apply, this and text refer to the EditText; the name is capped at 40
                // characters, and a blank entry is saved as the default name.
                1 -> EditText(activity).apply {
                    setText(prefs().getString("name", "Obsaren TV")); setSingleLine(true)
                    filters = arrayOf(InputFilter.LengthFilter(40))
                    AlertDialog.Builder(activity).setTitle("Nom de cette télévision").setView(this)
                        .setPositiveButton("Enregistrer") { _, _ ->
                            prefs().edit().putString("name", text.toString().trim()
                                .ifBlank { "Obsaren TV" }).commit()
                        }.setNegativeButton("Annuler", null).show()
                }
                2 -> AlertDialog.Builder(activity).setTitle("Révoquer les télécommandes ?")
                    .setMessage("Les appareils devront être associés à nouveau.")
                    .setPositiveButton("Révoquer") { _, _ -> synchronized(this) {
                        pairingSecret = ""; manualPairing.close()
                        prefs().edit().apply {
                            // Removing every "client:" key makes paired fail for all issued
                            // tokens, so each remote answers 401 until it pairs again.
                            prefs().all.keys.filter { it.startsWith("client:") }.forEach(this::remove)
                        }.commit()
                    } }
                    .setNegativeButton("Annuler", null).show()
            } }.setNegativeButton("Fermer", null).show()
    }

    /**
     * The keystore, socket setup and interface scan run on a pool thread; only the dialog or the
     * toast is posted back to the main thread.
     */
    internal fun showPairing(activity: Activity) = network.execute {
        val data = runCatching { start(); pairingData() }
        main.post {
            // The activity may have closed while start ran; posting a dialog to it then would
            // fail, so nothing is shown.
            if (activity.isFinishing) return@post
            data.onSuccess { qr(activity, it) }
            // Reached when start fails or when pairingData finds no private IPv4 address.
            data.onFailure { Toast.makeText(activity, "Association indisponible. Vérifiez le réseau local.", Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Needs start to have run first, because it reads server and fingerprint.
     */
    @Synchronized
    internal fun pairingData(): JSONObject {
        val host = java.util.Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { java.util.Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>().firstOrNull { it.isSiteLocalAddress && !it.isLoopbackAddress }
            ?: error("Réseau local absent")
        // Every call replaces the previous secret, so only the QR code shown last can pair through
        // /v1/pair.
        pairingSecret = token()
        pairingUntil = System.currentTimeMillis() + 180_000
        // This JSON, with the "obsaren:" prefix, becomes the QR payload.
        return JSONObject().apply {
            put("version", 1); put("host", host.hostAddress); put("port", server!!.localPort)
            put("fingerprint", fingerprint); put("secret", pairingSecret)
            put("deviceId", prefs().getString("deviceId", ""))
            put("name", prefs().getString("name", "Obsaren TV"))
        }
    }

    private fun qr(activity: Activity, data: JSONObject) {
        // The old dialog's dismiss listener compares its own secret with the newer one that
        // pairingData has already set, so it leaves the new window open.
        pairingDialog?.dismiss()
        // The returned code is displayed in the third child of text.
        val code = manualPairing.open()
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(24, 16, 24, 20)
            gravity = Gravity.CENTER_VERTICAL
        }
        // closePairing finds its views by index (child 2 is the code, child 3 is the footer), so
        // the order of the addView calls below must not change.
        val text = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 24, 0)
        }
        text.addView(TextView(activity).apply {
            setText("")
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
        })
        text.addView(TextView(activity).apply {
            setText("Regarder sur la TV → Associer avec un code.\nSélectionnez cette TV puis saisissez :")
            textSize = 16f
            setPadding(0, 12, 0, 12)
        })
        text.addView(TextView(activity).apply {
            setText(code)
            textSize = 26f
            maxLines = 1
            // Shrinks from 26 sp to as small as 18 sp in 1 sp steps, so a long code still fits on
            // one line.
            setAutoSizeTextTypeUniformWithConfiguration(18, 26, 1, TypedValue.COMPLEX_UNIT_SP)
            setTypeface(Typeface.MONOSPACE)
            setTextColor(Color.rgb(255, 197, 146))
        })
        text.addView(TextView(activity).apply {
            setText("Code à usage unique · valable 3 minutes\n\nSur iPhone ou iPad, scannez le QR code.")
            textSize = 15f; setPadding(0, 16, 0, 0)
        })
        layout.addView(text, LinearLayout.LayoutParams(540, LinearLayout.LayoutParams.WRAP_CONTENT))
        val matrix = MultiFormatWriter().encode("obsaren:$data", BarcodeFormat.QR_CODE, 320, 320)
        val bitmap = android.graphics.Bitmap.createBitmap(320, 320, android.graphics.Bitmap.Config.ARGB_8888)
        // Row-major walk over the 320×320 matrix: index i maps to x = i % 320 and y = i / 320, so
        // i = 321 is pixel (1, 1), matching the stride of 320 in setPixels.
        val pixels = IntArray(320 * 320) { i -> if (matrix.get(i % 320, i / 320)) Color.BLACK else Color.WHITE }
        bitmap.setPixels(pixels, 0, 320, 0, 0, 320, 320)
        layout.addView(ImageView(activity).apply { setImageBitmap(bitmap); contentDescription = "QR code d’association pour iPhone ou iPad" }, LinearLayout.LayoutParams(320, 320))
        val dialog = AlertDialog.Builder(activity).setTitle("Associer ${data.getString("name")}").setView(layout).setNegativeButton("Fermer", null).create()
        // Fires after three minutes and acts only if the secret is still this dialog's, so it does
        // nothing once a pairing succeeded or a newer dialog took over; the dialog stays open with
        // an expiry notice.
        val closePairing = Runnable {
            synchronized(this) {
                if (pairingSecret == data.getString("secret")) {
                    pairingSecret = ""
                    manualPairing.close()
                    text.getChildAt(2).visibility = View.GONE
                    (text.getChildAt(3) as TextView).setText(
                        "Code expiré. Fermez puis rouvrez cet écran pour obtenir un nouveau code.",
                    )
                }
            }
        }
        dialog.setOnDismissListener {
            // Cancels the pending expiry, so it cannot later change the views of a closed dialog.
            main.removeCallbacks(closePairing)
            synchronized(this) {
                // Dismissing a replaced dialog must not close its successor's code.
                if (pairingSecret == data.getString("secret")) {
                    pairingSecret = ""
                    manualPairing.close()
                }
            }
            // A newer dialog may already be stored here, and clearing it would stop qr and the
            // pairing paths from dismissing it.
            if (pairingDialog === dialog) pairingDialog = null
        }
        pairingDialog = dialog
        dialog.show()
        // Mirrors pairingUntil; handle checks the deadline itself, so a late timer cannot extend
        // the window.
        main.postDelayed(closePairing, 180_000)
    }

    /**
     * Runs action on the main thread and blocks the caller for up to 3 seconds. Calling it from
     * the main thread would wait until the timeout, because the posted task cannot run while get
     * blocks.
     */
    private fun <T> ui(action: () -> T): T {
        val task = FutureTask(Callable { action() })
        main.post(task)
        return try {
            task.get(3, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // cancel(false) keeps a task that never started from running later but does not
            // interrupt one already running; the rethrown exception ends up in serve's catch, so
            // the client gets no reply.
            task.cancel(false)
            throw e
        }
    }

    /**
     * Checks every window of the process from the end of the list, takes the first with window
     * focus, and returns its focused view only if that view is an EditText.
     */
    private fun focused(): EditText? = WindowInspector.getGlobalWindowViews()
        .asReversed().firstNotNullOfOrNull { if (it.hasWindowFocus()) it.findFocus() as? EditText else null }

    private fun target(): Pair<EditText?, String> {
        val current = focused()
        // The identity comparison keeps the same id while one field stays focused, so a /v1/text
        // sent after /v1/state still matches; a null field gets an empty id.
        if (input.get() !== current) {
            input = WeakReference(current)
            inputId = current?.let { token() } ?: ""
        }
        return current to inputId
    }

    private fun serve(socket: SSLSocket) = socket.use {
        try {
            // Each read waits at most 4,000 ms, so a silent client cannot hold a slot forever.
            it.useClientMode = false; it.soTimeout = 4000; it.startHandshake()
            val input = it.inputStream
            // Shared by every line() call, so the request line and headers together are limited to
            // 32,768 bytes.
            var read = 0
            fun line(): String {
                val bytes = java.io.ByteArrayOutputStream()
                while (true) {
                    val b = input.read()
                    if (b < 0) throw IllegalStateException("EOF")
                    // The size check runs before the byte is stored, so a line can reach 2,049
                    // bytes and the next byte fails; any limit breach drops the connection.
                    read++
                    if (read > 32768 || bytes.size() > 2048) throw IllegalStateException("Request too large")
                    if (b == '\n'.code) return bytes.toString("UTF-8").trimEnd(*charArrayOf())
                    bytes.write(b)
                }
            }
            val request = line().split(*charArrayOf())
            // Anything other than a three-part GET or POST request line makes require throw, and
            // the connection closes without a reply.
            require(request.size == 3 && request[0] in setOf("GET", "POST"))
            val headers = mutableMapOf<String, String>()
            while (true) {
                val raw = line(); if (raw.isEmpty()) break
                // A line without a colon, or one starting with it, is rejected; names are
                // lowercased, and a repeated header keeps only its last value.
                val at = raw.indexOf(':'); require(at > 0)
                headers[raw.take(at).lowercase()] = raw.drop(at + 1).trim()
            }
            // Chunked bodies are not accepted.
            require("transfer-encoding" !in headers)
            // A non-numeric length throws here and drops the connection; accepted bodies are 0 to
            // 8,192 bytes.
            val length = headers["content-length"]?.toInt() ?: 0
            require(length in 0..8192)
            val body = ByteArray(length)
            var offset = 0
            // read may return fewer bytes than asked for, so the loop runs until the declared
            // length has arrived.
            while (offset < length) {
                val n = input.read(body, offset, length - offset)
                if (n < 0) throw IllegalStateException("EOF"); offset += n
            }
            // An empty body becomes an empty object; a body that is not valid JSON throws and
            // drops the connection.
            val json = if (length == 0) JSONObject() else JSONObject(String(body))
            // A header without the "Bearer " prefix is used whole as the token.
            val authorization = headers["authorization"].orEmpty().removePrefix("Bearer ")
            // The path must match exactly, so a query string makes it unknown: 401 without a valid
            // token, 404 with one.
            val (status, data) = handle(request[1], json, authorization)
            val response = data.toString().toByteArray()
            // One request per connection: the reason phrase is always "Response", and Connection:
            // close matches the socket being closed by use.
            it.outputStream.write(("HTTP/1.1 $status Response\r\nContent-Type: application/json\r\nCache-Control: no-store\r\nConnection: close\r\nContent-Length: ${response.size}\r\n\r\n").toByteArray())
            it.outputStream.write(response); it.outputStream.flush()
        } catch (e: Exception) {
        }
    }

    /**
     * Uses the same lock as revocation and pairing, so a token whose entry has just been removed
     * is refused at once.
     */
    @Synchronized
    private fun paired(bearer: String): Boolean =
        bearer.isNotBlank() && prefs().contains("client:${hash(bearer)}")

    /**
     * Routes the two pairing paths without authentication; every other path must pass paired, so
     * an unknown path from an unpaired caller gets 401, not 404.
     */
    internal fun handle(path: String, data: JSONObject, bearer: String): Pair<Int, JSONObject> =
        if (path == "/v1/pair-code") {
            // Same invariant as /v1/pair: one lock holds the window check,
            // the proof + token check and the association insertion.
            synchronized(this) {
                // Checks the same window that expiry and dismissal close, before any attempt
                // counts.
                if (pairingSecret.isBlank() || System.currentTimeMillis() >= pairingUntil)
                    403 to JSONObject().put("error", "Code expiré. Rouvrez l’association sur la TV.")
                else if (prefs().all.keys.count { it.startsWith("client:") } >= 12)
                    // At 12 stored remotes, new pairings are refused until some are revoked.
                    409 to JSONObject().put("error", "Trop de télécommandes associées")
                else {
                    (manualPairing.accept(prefs().getString("deviceId", "").orEmpty(), fingerprint,
                        data.optString("nonce"), data.optString("proof"), ::token)
                        ?: return@synchronized (403 to JSONObject().put("error",
                            "Code incorrect ou expiré. Après cinq essais, rouvrez l’association sur la TV.")))
                        .also { prefs().edit().putString("client:${hash(it.first)}", "Obsaren Mac").commit() }
                        .also { pairingSecret = ""; main.post { pairingDialog?.dismiss() } }
                        .let { (token, proof) ->
                            200 to JSONObject().put("token", token).put("proof", proof)
                                .put("name", prefs().getString("name", "Obsaren TV"))
                        }
                }
            }
        } else if (path == "/v1/pair") synchronized(this) {
            // Compares in constant time over the two byte arrays, and only while a window is open
            // and before pairingUntil.
            val secret = data.optString("secret")
            if (pairingSecret.isBlank() || pairingUntil < System.currentTimeMillis() ||
                !MessageDigest.isEqual(secret.toByteArray(), pairingSecret.toByteArray()))
                403 to JSONObject().put("error", "Association expirée")
            else if (prefs().all.keys.count { it.startsWith("client:") } >= 12)
                409 to JSONObject().put("error", "Trop de télécommandes associées")
            else {
                val token = token()
                // The client's name, default "iPhone", is cut to 60 characters; the raw token
                // appears only in this response and is never stored.
                prefs().edit().putString("client:${hash(token)}", data.optString("name", "iPhone").take(60)).commit()
                pairingSecret = ""
                manualPairing.close()
                // The dialog's dismiss listener then finds the secret blank and changes nothing
                // more.
                main.post { pairingDialog?.dismiss() }
                200 to JSONObject().put("token", token).put("name", prefs().getString("name", "Obsaren TV"))
            }
        } else if (!paired(bearer)) 401 to JSONObject().put("error", "Télécommande non associée")
        else ui {
            // The activity must be resumed and still alive; otherwise the remote is told to open
            // the app.
            val activity = active.get()?.takeUnless { it.isFinishing || it.isDestroyed }
                ?: return@ui 409 to JSONObject().put("error", "Ouvrez Obsaren sur la télévision")
            when (path) {
                "/v1/key" -> {
                    val key = data.optString("key")
                    // Volume keys go to AudioManager instead of being sent as key events, and a
                    // SecurityException from the platform is returned as 409.
                    if (key == "volumeUp" || key == "volumeDown") {
                        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
                        val direction = if (key == "volumeUp") {
                            android.media.AudioManager.ADJUST_RAISE
                        } else {
                            android.media.AudioManager.ADJUST_LOWER
                        }
                        return@ui try {
                            audioManager.adjustVolume(direction, android.media.AudioManager.FLAG_SHOW_UI)
                            200 to JSONObject().put("", true)
                        } catch (e: SecurityException) {
                            409 to JSONObject().put("error", "Le réglage du volume n’est pas autorisé sur cet appareil")
                        }
                    }
                    // An unknown key name returns 400 before any event is sent.
                    val code = mapOf("" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
                        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
                        "" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
                        "channelUp" to KeyEvent.KEYCODE_CHANNEL_UP, "channelDown" to KeyEvent.KEYCODE_CHANNEL_DOWN,
                        "playPause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)[data.optString("key")]
                        ?: return@ui (400 to JSONObject().put("error", "Commande inconnue"))
                    // The window holding focus receives the event, unless it is the activity's own.
                    val receiver = WindowInspector.getGlobalWindowViews()
                        .lastOrNull { it.hasWindowFocus() }
                    // A down event and an up event are both sent, so the receiver sees one full
                    // key press.
                    listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
                        val event = KeyEvent(action, code)
                        if (receiver != null && receiver !== activity.window.decorView) {
                            receiver.dispatchKeyEvent(event)
                        } else {
                            activity.dispatchKeyEvent(event)
                        }
                    }
                    200 to JSONObject().put("", true)
                }
                "/v1/state" -> {
                    val (field, id) = target()
                    // Only the variation bits are compared: TYPE_CLASS_TEXT |
                    // TYPE_TEXT_VARIATION_PASSWORD gives PASSWORD and counts as sensitive; with no
                    // field the result is false.
                    val sensitive = field?.inputType.let {
                        it != null && it and android.text.InputType.TYPE_MASK_VARIATION in setOf(
                            android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD,
                            android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                            android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                            android.text.InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    }
                    // The inputId given here is the one /v1/text must send back.
                    200 to JSONObject().put("playing", activity is PlaybackActivity)
                        .put("name", prefs().getString("name", "Obsaren TV"))
                        .put("inputId", id).put("canType", field != null).put("sensitive", sensitive)
                }
                "/v1/search" -> {
                    (activity as? MainActivity)?.openRemoteSearch()
                        ?: return@ui (409 to JSONObject().put("error", "Revenez au catalogue"))
                    200 to JSONObject().put("", true)
                }
                "/v1/play" -> {
                    // While a video is playing, the caller must resend with replace set; the
                    // "playing" code tells it to ask the user first.
                    if (activity is PlaybackActivity && !data.optBoolean("replace")) {
                        return@ui 409 to JSONObject()
                            .put("error", "Une vidéo est en cours. Confirmez son remplacement.")
                            .put("code", "playing")
                    }
                    // Falls back to the last resumed catalogue, provided it is still alive.
                    val catalogue = (activity as? MainActivity)
                        ?: catalogueActivity.get()?.takeUnless { it.isFinishing || it.isDestroyed }
                        ?: return@ui (409 to JSONObject()
                            .put("error", "Revenez au catalogue sur la TV."))
                    // The pair returned by sendRemotePlayback is the response as it is.
                    catalogue.sendRemotePlayback(data, activity)
                }
                "/v1/text" -> {
                    val (field, id) = target()
                    // The field must be the one described by the last /v1/state; after a focus
                    // change target issues a new id, and the stale text is refused.
                    if (field == null || id != data.optString("inputId"))
                        return@ui (409 to JSONObject().put("error", "Le champ a changé sur la télévision"))
                    val text = data.optString("text")
                    if (text.length > 2048) return@ui 400 to JSONObject().put("error", "Texte trop long")
                    // Replaces the whole text and moves the cursor to the end; with submit set,
                    // the field's editor action runs as if Done was pressed.
                    field.apply { setText(text); setSelection(getText().length)
                        if (data.optBoolean("submit")) onEditorAction(EditorInfo.IME_ACTION_DONE) }
                    200 to JSONObject().put("", true)
                }
                else -> 404 to JSONObject().put("error", "Commande inconnue")
            }
        }

    /**
     * True only for the exact instance the remote commands currently reach.
     */
    internal fun isCurrent(activity: Activity) = active.get() === activity
    /**
     * Each resume replaces the target, and a MainActivity is also remembered as the catalogue
     * fallback.
     */
    override fun onActivityResumed(activity: Activity) { active = WeakReference(activity); if (activity is MainActivity) catalogueActivity = WeakReference(activity) }
    /**
     * Clears only when the paused activity is still the current one, so a late pause cannot clear
     * a newer resume; the text target is reset as well.
     */
    override fun onActivityPaused(activity: Activity) { if (active.get() === activity) { active.clear(); input.clear(); inputId = "" } }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
