/*
 * Pairs an Android TV with a remote account and manages the linked session afterwards. show()
 * either displays the stored session, with backup and sign-out actions, or runs a pairing flow. In
 * that flow a single worker thread requests a code, the main Handler shows it as text and a QR
 * image, and polling passes between the worker and the Handler until the server returns a token,
 * the code expires or the dialog closes. Every request goes through post(), which returns the HTTP
 * status with the parsed JSON body. Results are applied only while the activity is alive and the
 * Store session still matches, and session writes and clears here run under CloudSync.lock.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Television-initiated account pairing. */
object CloudAccount {
    private const val BASE = "https://portal.example"
    /**
     * Connect and read are bounded separately, and callTimeout caps the whole call at 15 seconds,
     * so a slow server cannot hold a worker longer than that.
     */
    private val client = Transport.strict(OkHttpClient.Builder())
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS).build()

    /** Use the device-owner name when present; otherwise make the
     *  manufacturer/model obvious without repeating the manufacturer
     *  when MODEL already contains it. */
    internal fun deviceName(context: Context): String {
        // Reading the global setting is wrapped because it can throw; any failure becomes null,
        // and deviceLabel then falls back to manufacturer and model.
        val configured = runCatching {
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull()
        return deviceLabel(configured, Build.MANUFACTURER, Build.MODEL)
    }

    /** Strip control / format characters (bidi overrides, zero-width marks)
     *  and limit length before display. */
    private fun cleanLabel(value: String?): String =
        (value ?: "").replace(Regex("[\\p{Cc}\\p{Cf}]"), " ").trim().take(60)

    internal fun deviceLabel(configured: String?, manufacturer: String, model: String): String {
        val owner = cleanLabel(configured)
            .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        if (owner != null) return owner
        // A manufacturer or model reported as "unknown" counts as empty, so it never appears in
        // the label.
        val brand = cleanLabel(manufacturer).takeUnless { it.equals("unknown", true) }.orEmpty()
        val product = cleanLabel(model).takeUnless { it.equals("unknown", true) }.orEmpty()
        // Example: manufacturer "Sony" with model "Sony BRAVIA" gives "Sony BRAVIA", because the
        // model already contains the brand; "Xiaomi" with "MiBox" gives "Xiaomi MiBox".
        val label = if (brand.isBlank() || product.contains(brand, ignoreCase = true))
            product else "$brand $product"
        // If both parts are empty, the fixed French default is returned, so callers never get a
        // blank name.
        return label.trim().take(60).ifBlank { "Télévision Android" }
    }

    /**
     * Non-2xx statuses do not throw; callers must check the first value. An empty body parses as
     * an empty object, while a non-JSON body or a network failure throws, which callers catch with
     * runCatching or try.
     */
    private fun post(path: String, data: JSONObject, token: String? = null): Pair<Int, JSONObject> {
        val request = Request.Builder().url(BASE + path)
            .post(data.toString().toRequestBody("application/json".toMediaType()))
        // Requests made before pairing, such as begin and poll, pass no token and so send no
        // Authorization header.
        token?.let { request.header("Authorization", "Bearer $it") }
        client.newCall(request.build()).execute().use { response ->
            return response.code to JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
        }
    }

    /** Privacy policy refresh for the AI disclosure. Must run off the main thread. */
    internal fun privacy(session: JSONObject): Pair<Int, JSONObject> =
        post("/v1/privacy", JSONObject(), session.getString("token"))

    /** Account-wide AI consent. */
    internal fun consent(
        session: JSONObject,
        accepted: Boolean
    ): Pair<Int, JSONObject> = post("/v1/privacy/ai", JSONObject().put("accepted", accepted)
        .put("version", "2026-10-19"), session.getString("token"))

    /** Entitlements for the subscription screen. Must run off the main thread. */
    internal fun entitlements(session: JSONObject): Pair<Int, JSONObject> =
        post("/v1/entitlements", JSONObject(), session.getString("token"))

    /** Google Play product offers for the TV purchase panel.
     *  Must run off the main thread. */
    internal fun billingOptions(session: JSONObject): Pair<Int, JSONObject> =
        post("/v1/billing/options", JSONObject(), session.getString("token"))

    /** Submit a Google Play purchase proof for server validation. Must run off
     *  the main thread. */
    internal fun verifyPurchase(session: JSONObject, proof: String): Pair<Int, JSONObject> =
        post("/v1/billing/verify", JSONObject().put("provider", "google").put("proof", proof),
            session.getString("token"))

    /** Shows the account backup status and offers to move the free backup to
     *  this TV when the account does not sync several devices. */
    private fun showCloudBackup(activity: Activity, store: Store, session: JSONObject) {
        // The token is read once here, so the backup calls keep using this session even if the
        // Store changes meanwhile; the UI checks below discard results for a replaced session.
        val token = session.getString("token")
        Thread {
            val snapshot = runCatching {
                val entitlements = this.entitlements(session)
                // A non-200 status makes check throw, which turns the snapshot into a failure and
                // leads to the toast at the end.
                check(entitlements.first == 200)
                val status = post("/v1/backup/status", JSONObject(), token)
                check(status.first == 200)
                entitlements.second to status.second.optJSONObject("backup")
            }
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                // If the user signed out or re-paired while the requests ran, the result belongs
                // to an old session and is dropped without any message.
                if (!store.cloudSessionMatches(session)) return@runOnUiThread
                snapshot.onSuccess { (entitlements, status) ->
                    val sync = entitlements.optJSONObject("capabilities")
                        ?.optBoolean("cloudSync") == true
                    // A missing backup object counts as not current, so the transfer offer is
                    // shown.
                    val current = status?.optBoolean("current") == true
                    val body = when {
                        sync -> "Votre accès actuel synchronise vos appareils. " +
                            "Aucun transfert de sauvegarde n’est nécessaire."
                        current -> "Cette TV utilise votre sauvegarde gratuite. " +
                            "Vos profils, favoris et reprises sont conservés sur votre compte. " +
                            "Vous pouvez configurer votre fournisseur depuis votre téléphone " +
                            "sur portal.example."
                        else -> "Le compte gratuit sauvegarde un appareil à la fois. " +
                            "Vous pouvez retrouver ici la sauvegarde de votre compte. " +
                            "L’appareil précédent gardera ses données locales et cessera " +
                            "d’utiliser la sauvegarde gratuite. Essentiel permet de synchroniser " +
                            "plusieurs appareils."
                    }
                    val dialog = AlertDialog.Builder(activity).setTitle("Sauvegarde du compte")
                        .setMessage(body).setNegativeButton("Fermer", null)
                    // The transfer button appears only when the account neither syncs devices nor
                    // already uses this TV for its backup.
                    if (!sync && !current) dialog.setPositiveButton("Utiliser sur cette TV") { _, _ ->
                        if (!store.cloudSessionMatches(session)) return@setPositiveButton
                        Thread {
                            val result = runCatching {
                                val body = JSONObject().put("currentDevice", true)
                                    .put("replace", true)
                                    .put("expectedRevision", status?.optLong("revision") ?: 0L)
                                post("/v1/backup/select", body, token)
                            }
                            activity.runOnUiThread {
                                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                                if (!store.cloudSessionMatches(session)) return@runOnUiThread
                                // Any failure, thrown or non-200, shows the retry message.
                                val message = if (result.getOrNull()?.first == 200)
                                    "Sauvegarde transférée · récupération en cours"
                                else "Transfert non confirmé. Rouvrez Sauvegarde et réessayez."
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                            }
                        }.start()
                    }
                    dialog.show()
                    // Returning here skips the failure toast below, which only runs when the
                    // snapshot failed.
                    return@runOnUiThread
                }
                Toast.makeText(activity, "Sauvegarde indisponible. Réessayez avec Internet.",
                    Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** Shows the linked account, or starts pairing this TV with a QR code. */
    fun show(activity: Activity, store: Store, setupFromPhone: Boolean = false) {
        // A session that needs re-authentication is cleared before reading it, so the flow below
        // starts pairing instead of showing a dead account.
        synchronized(CloudSync.lock) { if (store.cloudAuthenticationRequired()) store.clearCloudSession() }
        store.cloudSession()?.let { session ->
            AlertDialog.Builder(activity).setTitle("Compte Obsaren")
                .setMessage("${deviceName(activity)} est associé à votre compte.\n\n" +
                    "${store.prefs.getString("cloudStatus", "Synchronisation en cours…")}\n" +
                    "${store.prefs.getString("cloudSourceStatus", "Partage du fournisseur en cours…")}\n\n" +
                    "Compte gratuit : sauvegarde d’un appareil et fournisseur depuis le téléphone. " +
                    "Essentiel synchronise plusieurs appareils.\n" +
                    "Vos données locales sont conservées.")
                .setPositiveButton("Fermer", null)
                .setNegativeButton("Sauvegarde") { _, _ -> showCloudBackup(activity, store, session) }
                .setNeutralButton("Se déconnecter") { _, _ ->
                    AlertDialog.Builder(activity).setTitle("Déconnecter cette TV ?")
                        .setMessage("La sauvegarde ou la synchronisation s’arrêtera sur cette TV. " +
                            "Vos fournisseurs, profils, favoris et reprises restent sur cet appareil. " +
                            "Les autres appareils restent connectés.")
                        .setNegativeButton("Annuler") { _, _ -> show(activity, store) }
                        .setPositiveButton("Se déconnecter") { _, _ ->
                            val detached = synchronized(CloudSync.lock) {
                                // Sign-out only clears the session it was opened for; if another
                                // session replaced it, nothing is cleared and no logout is sent.
                                if (!store.cloudSessionMatches(session)) return@synchronized false
                                store.clearCloudSession()
                                true
                            }
                            // Logout runs in the background and its outcome is ignored; local
                            // state is already cleared at this point.
                            if (detached) Thread {
                                runCatching { post("/v1/logout", JSONObject(), session.getString("token")) }
                            }.start()
                            if (!activity.isFinishing && !activity.isDestroyed) show(activity, store)
                        }.show()
                }.show()
            return
        }
        val deviceName = this.deviceName(activity)
        // The epoch is recorded before pairing starts; a different epoch when the token arrives
        // means the session changed meanwhile, and the token is not saved.
        val sessionEpoch = synchronized(CloudSync.lock) { store.cloudSessionEpoch() }
        val main = Handler(Looper.getMainLooper())
        // One worker thread runs the begin call and every poll, so network calls from this dialog
        // never overlap.
        val worker = Executors.newSingleThreadExecutor()
        // These flags are read and written only on the main thread, through Handler posts and the
        // dismiss listener.
        var active = true
        var paired = false
        val view = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(32, 16, 32, 24)
        }
        val message = label(activity, "Préparation du code…", 17f)
        val code = label(activity, "", 32f)
        view.addView(message); view.addView(code)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (setupFromPhone) "Configurer ma TV depuis mon téléphone" else "Associer $deviceName")
            .setView(view).setNegativeButton("Fermer", null).create()
        // Every UI update and every rescheduled poll checks this first, so nothing touches a
        // closed dialog or a finished activity.
        fun current() = active && !activity.isFinishing && !activity.isDestroyed
        fun poll(secret: String, expiresAt: Long, intervalMillis: Long, epoch: Long) {
            if (!current()) return
            worker.execute {
                // Expiry uses elapsedRealtime, which is not affected by changes to the wall clock.
                if (SystemClock.elapsedRealtime() >= expiresAt) {
                    main.post { if (current()) message.text = "Code expiré. Fermez puis rouvrez Compte Obsaren pour en obtenir un nouveau." }
                    return@execute
                }
                try {
                    val (pollStatus, pollResult) = post("/v1/device/poll", JSONObject().put("deviceSecret", secret))
                    when (pollStatus) {
                        200 -> {
                            val saved = synchronized(CloudSync.lock) {
                                // A token that arrives after the epoch changed, or when a session
                                // already exists, is not stored; it is logged out below so it does
                                // not stay active on the server.
                                if (store.cloudSessionEpoch() != epoch || store.cloudSession() != null)
                                    return@synchronized false
                                val token = pollResult.getString("token")
                                val accountId = pollResult.getString("accountId")
                                store.saveCloudSession(token, accountId, deviceName)
                                true
                            }
                            if (!saved) {
                                runCatching { post("/v1/logout", JSONObject(), pollResult.getString("token")) }
                                main.post { if (current()) message.text = "Association annulée. Fermez cette fenêtre puis réessayez." }
                                return@execute
                            }
                            main.post {
                                if (!current()) return@post
                            paired = true
                            code.text = "✓ Télé associée"
                            message.text = "Connexion réussie. Retour à Obsaren dans un instant…"
                            // Children are scanned from the end so that removing one does not
                            // shift the indexes still to be visited; this removes the QR image
                            // once pairing is done.
                            for (i in view.childCount - 1 downTo 0) {
                                if (view.getChildAt(i) is ImageView) view.removeViewAt(i)
                            }
                                main.postDelayed({
                                if (!current() || !dialog.isShowing) return@postDelayed
                                // The dialog closes on its own only if the stored session is still
                                // the one just created.
                                if (!store.cloudSessionMatches(pollResult)) return@postDelayed
                                dialog.dismiss()
                            }, 2500)
                            }
                        }
                        // Status 410 ends polling; the user must reopen the dialog to get a new
                        // code.
                        410 -> main.post {
                            if (current()) message.text = "Code expiré ou déjà utilisé. Fermez puis réessayez."
                        }
                        else -> main.postDelayed({
                            if (current()) poll(secret, expiresAt, intervalMillis, epoch)
                        }, intervalMillis)
                    }
                } catch (_: Exception) {
                    // shutdownNow interrupts the worker when the dialog closes, so an interrupted
                    // failure schedules no retry.
                    if (!Thread.currentThread().isInterrupted) main.postDelayed({
                        if (current()) poll(secret, expiresAt, intervalMillis, epoch)
                    }, intervalMillis)
                }
            }
        }
        dialog.setOnDismissListener {
            // Closing the dialog clears the flag, drops every callback posted through this
            // Handler, and stops the worker, so polling cannot go on after dismissal.
            active = false; main.removeCallbacksAndMessages(null); worker.shutdownNow()
            // Listeners are told about a change only when this dialog actually stored a session.
            if (paired) CloudSync.onChanged?.invoke()
        }
        dialog.show()
        worker.execute {
            try {
                val (startStatus, data) = post("/v1/device/begin",
                    JSONObject().put("name", deviceName))
                // Begin must answer 201; any other status, a missing field or a code that fails
                // the pattern check reaches the catch and shows the failure message.
                check(startStatus == 201)
                val pairingCode = data.getString("code")
                require(pairingCode.matches(Regex("[A-HJ-NP-Z2-9]{8}")))
                val secret = data.getString("deviceSecret")
                val expiresAt = SystemClock.elapsedRealtime() +
                    data.getInt("expiresIn").coerceIn(1, 600) * 1000L
                // The interval is limited to 5 to 30 seconds and defaults to 5; a pollInterval of
                // 2 becomes 5000 ms.
                val intervalMillis = data.optInt("pollInterval", 5).coerceIn(5, 30) * 1000L
                main.post {
                    if (!current()) return@post
                    message.text = "Scannez le QR code avec votre téléphone, puis connectez-vous " +
                        "ou créez votre compte gratuit. Vous pouvez aussi saisir le code " +
                        "sur portal.example. Valable dix minutes."
                    // "ABCD2345" is shown as "ABCD 2345" so it is easier to type.
                    code.text = pairingCode.chunked(4).joinToString(" ")
                    // In setup mode a register query is added before the fragment; the pairing
                    // code always travels in the fragment.
                    val target = "$BASE/${if (setupFromPhone) "?register=1" else ""}#pair=$pairingCode"
                    val matrix = MultiFormatWriter()
                        .encode(target, BarcodeFormat.QR_CODE, 320, 320)
                    val bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)
                    // Pixels are in row-major order: index 321 gives x = 321 % 320 = 1 and y = 321
                    // / 320 = 1.
                    val pixels = IntArray(320 * 320) { index ->
                        if (matrix[index % 320, index / 320]) Color.BLACK else Color.WHITE
                    }
                    bitmap.setPixels(pixels, 0, 320, 0, 0, 320, 320)
                    val image = ImageView(activity).apply {
                        setImageBitmap(bitmap)
                        contentDescription = "Scanner pour associer cette télévision à votre compte Obsaren"
                    }
                    view.addView(image, LinearLayout.LayoutParams(320, 320))
                }
                // The first poll waits one interval, using the epoch recorded before the dialog
                // opened.
                main.postDelayed({ poll(secret, expiresAt, intervalMillis, sessionEpoch) }, intervalMillis)
            } catch (_: Exception) {
                main.post { if (current()) message.text =
                    "Association indisponible. Vérifiez Internet, puis fermez et réessayez." }
            }
        }
    }

    /**
     * Builds the white, centred text views used for the pairing message and the code.
     */
    private fun label(activity: Activity, text: String, size: Float) = TextView(activity).apply {
        this.text = text; textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER
        setPadding(12, 8, 12, 8)
    }
}
