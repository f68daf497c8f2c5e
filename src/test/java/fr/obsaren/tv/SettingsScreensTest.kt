package fr.obsaren.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.sun.net.httpserver.HttpsServer
import fr.obsaren.tv.stubs.CloudStandIn
import fr.obsaren.tv.stubs.HttpsStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * Idles the main looper until the predicate holds, failing after 10 s of real time. With the
     * default predicate, one pass is enough.
     */
    private fun idle(until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (until()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(50)
        }
    }
    private fun latest(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun title() = shadowOf(latest()).title?.toString()
    /**
     * Flattens the tree in pre-order, so the root comes first, then each child's subtree in order.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun shown(d: AlertDialog = latest()) = Start.texts(d.window!!.decorView)
    /**
     * Clicks the first item whose text starts with the label. If none does, the assertion message
     * lists every item. The looper is idled afterwards so that the next dialog is shown.
     */
    private fun choose(label: String) {
        val items = shadowOf(latest()).items.map { it.toString() }
        shadowOf(latest()).clickOnItem(items.indexOfFirst { it.startsWith(label) }.also { assertTrue(items.toString(), it >= 0) })
        idle()
    }
    /**
     * By default a new MainActivity is launched. Passing an existing one reuses its store and
     * state.
     */
    private fun menu(item: String, activity: MainActivity = launch(MainActivity::class.java).get()): MainActivity {
        views(activity.window.decorView).first { it is android.widget.TextView && it.text.toString() == "Menu" }.performClick()
        choose(item)
        return activity
    }
    /**
     * The EditTexts are filled in order. Zip stops at the shorter list, so pin("1234", "1234")
     * fills a code and its confirmation, while pin("1234") fills only the first field.
     */
    private fun pin(vararg codes: String) {
        idle()
        views(latest().window!!.decorView).filterIsInstance<EditText>().zip(codes).forEach { (field, code) -> field.setText(code) }
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Set only by signedIn, so stop() skips the server when a test never signed in.
     */
    private var server: HttpsServer? = null
    @After
    fun stop() {
        closeAll()
        server?.stop(0)
        System.clearProperty("obsaren.redirect")
    }

    /** A MainActivity whose store holds a session of the cloud stand-in. */
    private fun signedIn(): MainActivity {
        val port = HttpsStandIn.start().also { server = it }.address.port
        System.setProperty("obsaren.redirect", "127.0.0.1:$port")
        fun post(path: String, body: JSONObject) = OkHttpClient().newCall(Request.Builder().url("https://127.0.0.1:$port$path")
            .post(body.toString().toRequestBody()).build()).execute().use { JSONObject(it.body!!.string()) }
        val begin = post("/v1/device/begin", JSONObject().put("name", "TV"))
        // The device is confirmed under account-1, which the saved session then belongs to.
        CloudStandIn.confirm(begin.getString("code"), "account-1")
        val session = post("/v1/device/poll", JSONObject().put("deviceSecret", begin.getString("deviceSecret")))
        Store(RuntimeEnvironment.getApplication()).saveCloudSession(session.getString("token"), session.getString("accountId"), "TV")
        return launch(MainActivity::class.java).get()
    }

    @Test
    fun premiumShowsTheOffersAndStaysUnpaid() {
        menu("Option Premium", signedIn())
        val dialog = latest()
        // Waits for both the free-account status and the notice that Google Play is unavailable,
        // since the two may be filled in separately.
        idle { shown(dialog).any { it.startsWith("Compte gratuit") } && shown(dialog).contains("Google Play indisponible sur cet appareil.") }
        assertTrue(shown(dialog).toString(), shown(dialog).containsAll(listOf("Gratuit", "Essentiel", "Premium")))
        // Without Google Play, the checkout area stays hidden.
        assertEquals(View.GONE, dialog.window!!.decorView.findViewWithTag<View>("premium-checkout").visibility)
    }

    @Test
    fun parentalPinGuardsTheSettingsAndABlockHidesATitle() {
        val activity = menu("Contrôle parental")
        // With no PIN stored yet, the parental menu first asks to create a code, which takes two
        // fields.
        assertEquals("Créer le code parental", title())
        pin("1234", "1234")
        idle { title() == "Contrôle parental" }
        choose("Principal")
        choose("Masquer les contenus adultes")
        val film = Title("f1", "1", "film", "Un film", "c1", "Films")
        val store = activity.store
        // The copy aged 18 is hidden once the Principal profile hides adult content.
        assertEquals(listOf(film), store.visible(listOf(film, film.copy(id = "x", minimumAge = 18))))
        // A block first asks for the code, then offers what to block. "Ce titre" hides the film
        // even though it has no age.
        Parental.block(activity, store, film) {}
        assertEquals("Code parental", title())
        pin("1234")
        idle { title() == "Bloquer pour les profils protégés" }
        choose("Ce titre")
        assertTrue(store.visible(listOf(film)).isEmpty())
        menu("Contrôle parental", activity)
        assertEquals("Code parental", title())
        pin("1234")
        idle { title() == "Contrôle parental" }
        // Choosing the film in the blocked list lifts its block, so it is visible again.
        choose("Titres et catégories bloqués")
        choose("Un film")
        assertEquals(listOf(film), store.visible(listOf(film)))
    }

    @Test
    fun wrongPinsLockThePromptOut() {
        val activity = launch(MainActivity::class.java).get()
        activity.store.setPin("1234")
        var ran = false
        Parental.ask(activity, activity.store) { ran = true }
        val field = views(latest().window!!.decorView).filterIsInstance<EditText>().single()
        // Each wrong code must show "Code incorrect". The error is cleared so that the next
        // attempt's error is seen as new.
        repeat(5) {
            pin("0000")
            idle { field.error == "Code incorrect" }
            field.error = null
        }
        pin("1234")
        idle()
        // After five failures even the right code is refused with a 30-second wait. The callback
        // never runs, and verifyPin is also false during the lockout.
        assertEquals("Réessayez dans 30 secondes", field.error)
        assertFalse(ran || activity.store.verifyPin("1234"))
    }

    @Test
    fun visibleHidesWhatTheModeAndBlocksHide() {
        val store = Store(RuntimeEnvironment.getApplication())
        val adult = Title("a", "1", "film", "Nuit", "c1", "Films", minimumAge = 18)
        val teen = Title("t", "1", "film", "Ado", "c1", "Films", minimumAge = 16)
        val kid = Title("k", "1", "film", "Dessin", "c2", "Enfants")
        val all = listOf(adult, teen, kid)
        store.setParentalMode("main", "kids")
        // Without a PIN, the kids mode hides nothing. Only forYou drops the adult title.
        assertEquals(all, store.visible(all))
        assertEquals(listOf(teen, kid), store.visible(all, forYou = true))
        store.setPin("1234")
        // Once a PIN exists, the kids mode keeps only the title with no age.
        assertEquals(listOf(kid), store.visible(all))
        store.setParentalMode("main", "12")
        // Under the 12 limit, the teen title aged 16 stays hidden.
        assertEquals(listOf(kid), store.visible(all))
        store.setParentalMode("main", "16")
        store.block(kid, true)
        // The 16 limit lets the teen title through, but the block on kid hides it.
        assertEquals(listOf(teen), store.visible(all))
        store.disableParental()
        assertEquals(all, store.visible(all))
    }

    @Test
    fun privacyShowsTheLegalPagesAQrCodeAndAsksTheAIConsent() {
        val activity = menu("Confidentialité", signedIn())
        choose("Politique de confidentialité")
        assertTrue(shown().toString(), shown().containsAll(listOf("Politique de confidentialité", "Liens et contacts")) &&
            shown().any { "Ce qui est envoyé" in it })
        menu("Crédits et licences", activity)
        assertTrue(shown().any { "Bibliothèques" in it })
        menu("Confidentialité", activity)
        choose("Supprimer mon compte")
        // The delete-account page must contain an image with a drawable loaded.
        assertTrue(views(latest().window!!.decorView).any { it is ImageView && it.drawable != null })
        var accepted = 0
        PrivacyScreen.ensureAI(activity, activity.store) { accepted++ }
        idle { title() == "Recherche avec OpenAI" }
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle { accepted == 1 }
        // The second call reaches its callback without any button press, so the accepted consent
        // is remembered.
        PrivacyScreen.ensureAI(activity, activity.store) { accepted++ }
        idle { accepted == 2 }
    }

    @Test
    fun vpnGuideListsTheAppsAndSendsToPlay() {
        val activity = menu("Applications VPN")
        assertTrue(shown().containsAll(listOf("Proton VPN", "NordVPN", "Surfshark", "ExpressVPN")))
        // The guide button opens a dialog whose positive button leads to Google Play.
        views(latest().window!!.decorView).first { it is Button && it.text == "NordVPN" }.performClick()
        idle()
        val play = latest().getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Voir sur Google Play", play.text)
        play.performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        // The store link targets the app's package through the market scheme, and the Intent is
        // addressed to the Play Store package.
        assertEquals("market://details?id=com.nordvpn.android", started.dataString)
        assertEquals("com.android.vending", started.`package`)
    }

    @Test
    fun aChangedBufferSettingReachesTheNextPlayback() {
        menu("Lecture")
        choose("Préchargement")
        choose("10 s")
        assertTrue(shadowOf(latest()).items.any { it.toString() == "Préchargement · 10 s" })
        val app = RuntimeEnvironment.getApplication()
        val playback = launch(PlaybackActivity::class.java,
            Intent(app, PlaybackActivity::class.java).putExtra("demoId", "film:review-bunny")).get()
        // Reads a private field by reflection. Each lookup only searches the declared fields of
        // the object's own class.
        fun field(o: Any, name: String): Any = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)!!
        // The setting is checked inside ExoPlayer's load control, reached through private fields.
        // bufferForPlaybackUs is in microseconds, so 10 s is 10_000_000.
        val control = field(field(field(playback.player!!, "internalPlayer"), "loadControl"), "delegate")
        assertEquals(10_000_000L, field(control, "bufferForPlaybackUs"))
    }
}
