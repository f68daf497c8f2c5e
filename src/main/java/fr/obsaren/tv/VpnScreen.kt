/*
 * Guides the user through optional VPN apps. It loads a bundled JSON catalogue of providers and
 * shows them in a list dialog. Each provider opens a detail dialog that either launches the
 * installed app or goes to the Play Store, or shows a QR code for the website or affiliate link.
 * The dialogs chain show → details → openApp or qr, and the back buttons re-enter show or details.
 * The catalogue is re-read and re-validated on each entry, so any validation failure makes show
 * report the list as unavailable.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

import org.json.JSONObject

object VpnScreen {
    /**
     * Allowlist of packages: one catalogue entry naming any other androidPackage makes the whole
     * load fail through require, so only these packages can be launched or linked.
     */
    private val packages = setOf("com.expressvpn.vpn", "com.nordvpn.android", "com.surfshark.vpnclient.android", "ch.protonvpn.android")

    /**
     * website is always an https URL that passed validation. affiliate is null when the catalogue
     * has no link for its platform or the link fails https().
     */
    private data class Provider(val id: String, val name: String, val summary: String, val pkg: String, val website: String, val affiliate: String?)

    // Accepts only https links with a host and no user info.
    private fun https(value: String): String? = runCatching {
        val uri = Uri.parse(value); if (uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null) value else null
    }.getOrNull()

    /**
     * Reads and parses the asset on every call, with no caching. A missing key, a schemaVersion
     * other than 1, an unlisted package or an invalid website throws, which rejects the entire
     * list rather than skipping one entry.
     */
    private fun providers(activity: Activity): List<Provider> {
        val json = JSONObject(activity.assets.open("vpn-catalogue.json").bufferedReader().use { it.readText() })
        require(json.getInt("schemaVersion") == 1)
        val array = json.getJSONArray("providers")
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val pkg = item.getString("androidPackage")
            require(pkg in packages)
            // Affiliate links are keyed by the catalogue's platform.
            val affiliates = item.optJSONObject("affiliateLinks")
            Provider(item.getString("id"), item.getString("name"), item.getString("summary"), pkg,
                checkNotNull(https(item.getString("website"))) { "Invalid VPN website" }, affiliates?.optString(json.getString("platform"))?.let { https(it) })
        }
    }

    /**
     * Prefers the TV launcher entry, then the regular one. A null result means the package is
     * absent or has no launchable activity, and details treats that as not installed.
     */
    private fun launchIntent(activity: Activity, entry: Provider): Intent? = activity.packageManager.getLeanbackLaunchIntentForPackage(entry.pkg) ?: activity.packageManager.getLaunchIntentForPackage(entry.pkg)

    fun show(activity: Activity) {
        // Any catalogue error is caught here, so a bad asset produces a message dialog instead of
        // a crash.
        val loaded = runCatching { providers(activity) }
        if (!loaded.isSuccess) { AlertDialog.Builder(activity).setTitle("VPN pour Obsaren").setMessage("La liste des applications est indisponible.").setPositiveButton("Fermer", null).show(); return }
        val providers = loaded.getOrThrow()
        // lateinit lets each button's listener refer to the dialog that is only created after the
        // buttons exist. Clicks happen after show() returns, so dialog is assigned by then.
        lateinit var dialog: AlertDialog
        dialog = run {
            val density = activity.resources.displayMetrics.density
            val body = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((24 * density).toInt(), (12 * density).toInt(), (24 * density).toInt(), 0)
                addView(TextView(activity).apply {
                    text = "Le VPN est facultatif : Obsaren fonctionne aussi sans VPN. Ces applications existent sur Android TV, Mac, iPhone et iPad. Leur fonctionnement avec votre source et votre réseau reste à vérifier.\n\nOuvrez votre VPN, connectez-le dans son application, puis revenez dans Obsaren. Pour la télécommande et la synchronisation locale, autorisez l’accès au réseau local dans le VPN."
                    textSize = 16f
                })
                providers.forEach { entry ->
                    addView(Button(activity).apply {
                        text = entry.name; isAllCaps = false; contentDescription = "${entry.name}, application VPN"
                        // The list is dismissed so dialogs do not stack. The details dialog's
                        // Retour rebuilds the list through show.
                        setOnClickListener { dialog.dismiss(); details(activity, entry) }
                    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                }
            }
            // The ScrollView wraps the body so a long provider list stays scrollable inside the
            // dialog.
            AlertDialog.Builder(activity).setTitle("VPN pour Obsaren").setView(ScrollView(activity).apply { addView(body) }).setNegativeButton("Fermer", null).show()
        }
    }

    private fun details(activity: Activity, entry: Provider) {
        val installed = launchIntent(activity, entry) != null
        // installed is computed once when the dialog opens. Both the message and the positive
        // button's label depend on it.
        var message = "${entry.summary}\n\n${if (installed) "Application disponible sur cette TV." else "Installer l’application depuis Google Play ; un abonnement peut être nécessaire."}\n\nObsaren ne connecte pas le VPN et ne vérifie pas sa protection. La disponibilité de l’application ne garantit pas la lecture de chaque source."
        if (entry.affiliate != null) message += "\n\nLien affilié : Obsaren peut percevoir une commission si vous souscrivez via ce lien."
        AlertDialog.Builder(activity).setTitle(entry.name).setMessage(message)
            .setPositiveButton(if (installed) "Ouvrir ${entry.name}" else "Voir sur Google Play") { _, _ -> openApp(activity, entry) }
            .setNeutralButton(if (entry.affiliate == null) "Site officiel · QR code" else "Offre partenaire · QR code") { _, _ -> qr(activity, entry.name, entry.affiliate ?: entry.website, entry.affiliate != null) }
            .setNegativeButton("Retour") { _, _ -> show(activity) }.show()
    }

    private fun openApp(activity: Activity, entry: Provider) {
        // Falls back to the Play Store when the app cannot be launched.
        launchIntent(activity, entry)?.let { try { activity.startActivity(it); return } catch (e: Exception) {} }
        // setPackage limits the market URI to the Play Store app. If that fails, the web listing
        // is shown as a QR code instead.
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${entry.pkg}")).setPackage("com.android.vending")) }
        catch (e: Exception) { qr(activity, entry.name, "https://play.google.com/store/apps/details?id=${entry.pkg}", false) }
    }

    private fun qr(activity: Activity, name: String, url: String, affiliate: Boolean) {
        // Encoding, bitmap and layout errors raised while building the dialog are reported with a
        // toast.
        try {
            // size is the encoded bitmap's pixel resolution. The image is displayed at 200dp, so
            // the ImageView scales it.
            val density = activity.resources.displayMetrics.density; val size = 384
            val matrix = MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            // Fills the pixels in row-major order: x = index % size, y = index / size. For
            // example, with size 384, index 385 maps to x 1, y 1. A set matrix cell becomes a
            // black pixel.
            val pixels = IntArray(size * size) { index -> if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE }
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
            val content = LinearLayout(activity).apply {
                // This padding is in raw pixels, unlike the density-scaled padding in show.
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(24, 12, 24, 12)
                addView(ImageView(activity).apply { setImageBitmap(bitmap); contentDescription = "QR code vers $name" }, LinearLayout.LayoutParams((200 * density).toInt(), (200 * density).toInt()))
                // The text names only the URL's host. The full address exists only in the QR code.
                addView(TextView(activity).apply { text = "Scannez avec votre téléphone pour consulter ${Uri.parse(url).host}." + if (affiliate) "\nLien affilié : Obsaren peut percevoir une commission sur votre souscription." else "\nLien officiel non rémunéré."; textSize = 16f })
            }
            // Retour reloads the catalogue and finds the provider by display name to reopen its
            // details.
            AlertDialog.Builder(activity).setTitle(name).setView(content).setPositiveButton("Retour") { _, _ -> details(activity, providers(activity).first { it.name == name }) }.show()
        } catch (e: Exception) { Toast.makeText(activity, "Le lien est indisponible. Réessayez depuis les réglages.", Toast.LENGTH_LONG).show() }
    }
}
