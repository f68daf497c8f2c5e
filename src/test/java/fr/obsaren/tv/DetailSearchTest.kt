/*
 * Tests the title detail dialog, title search, smart search and the trailer preview under
 * Robolectric, with a ProviderStandIn server for the catalogue and an HttpsStandIn server for
 * cloud calls. Both servers start as each test instance is built, and stop() shuts them after the
 * test. start() saves and selects a provider, launches MainActivity and waits for its routes;
 * open() goes on to click a route and a title and waits for the detail dialog. until() retries a
 * check while drawing and pumping the main looper, and the dialog helpers always act on the newest
 * Dialog Robolectric recorded.
 */
package fr.obsaren.tv

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import fr.obsaren.tv.stubs.CloudStandIn
import fr.obsaren.tv.stubs.HttpsStandIn
import fr.obsaren.tv.stubs.ProviderStandIn
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DetailSearchTest {
    /**
     * Property initializers and the init block run in declaration order, so both servers and the
     * Store exist before the redirect property is set.
     */
    private val provider = ProviderStandIn.start()
    private val cloud = HttpsStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private lateinit var main: MainActivity

    init { System.setProperty("obsaren.redirect", "127.0.0.1:${cloud.address.port}") }

    @After
    fun stop() { closeAll(); provider.stop(0); cloud.stop(0) }

    /**
     * Makes up to 150 tries. Exceptions thrown by what count as false, for example while no dialog
     * exists yet. Each failed try dispatches onDraw on the main window, pumps 100 ms of the main
     * looper and sleeps 50 ms. After the last try, what() runs once more without the guard, so a
     * check that still throws fails the test with its own exception.
     */
    private fun until(what: () -> Boolean): Boolean {
        repeat(150) {
            if (runCatching(what).getOrDefault(false)) return true
            main.window.decorView.viewTreeObserver.dispatchOnDraw()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(50)
        }
        return what()
    }

    /**
     * Robolectric's latest Dialog of any kind, including those that are not AlertDialogs.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun shown(): List<String> = Start.texts(dialog().window!!.decorView)
    /**
     * Clicks the first TextView in the dialog whose text equals label exactly; first throws
     * NoSuchElementException if there is none.
     */
    private fun click(label: String) = views(dialog().window!!.decorView).first { it is TextView && it.text == label }.performClick()

    /** Opens [route] of [source] and clicks the card of [id], as a user would. */
    private fun open(source: Provider, route: String, id: String) {
        val root = start(source)
        root.findViewWithTag<View>("route-$route").performClick()
        assertTrue(until { root.findViewWithTag<View>("title-$id") != null })
        root.findViewWithTag<View>("title-$id").performClick()
        // && binds tighter than ||, so this reads as (showing and "Saison 1" present) or "Titres
        // similaires" present: the season header of a series or the similar-titles section of a
        // film.
        assertTrue(until { dialog().isShowing && "Saison 1" in shown() || "Titres similaires" in shown() })
    }

    /** Starts the main screen on [source] and waits for its catalogue. */
    private fun start(source: Provider): View {
        // Saved and selected before launch, so MainActivity opens on this source.
        store.saveProvider(source); store.selectProvider(source.id)
        main = launch(MainActivity::class.java).get()
        // The series route button appearing is what shows the navigation has been built from the
        // catalogue.
        assertTrue(until { main.window.decorView.findViewWithTag<View>("route-series") != null })
        return main.window.decorView
    }

    /**
     * A Provider on the ProviderStandIn server's port with demo credentials; each call builds a
     * new instance.
     */
    private fun xtream() = Provider("p", "Stand-in", "http://127.0.0.1:${provider.address.port}", "demo", "demo")

    @Test
    fun seriesDetailListsEpisodesBySeasonKeepsMaListeAndPlaysAnEpisode() {
        open(xtream(), "series", "serie:2001")
        val texts = shown()
        // The detail must show the name, synopsis, cast line and both season headers.
        assertTrue(texts.toString(), listOf("Le Phare", "Une gardienne de phare.", "Avec : Anne Morel", "Saison 1", "Saison 2").all { it in texts })
        // Only texts shaped "digit. name" are episodes, so the filter yields the four episodes in
        // order: two of season 1, then two of season 2.
        assertEquals(listOf("1. L'arrivée", "2. La tempête", "1. Le retour", "2. Marée haute"), texts.filter { Regex("\\d\\. .+").matches(it) })
        click("Ajouter à Ma liste")
        // Adding to the list records both the favourite id and its added-at time.
        assertTrue("serie:2001" in store.ids("favorites") && "serie:2001" in store.favoriteAddedAt())
        assertTrue("Retirer de Ma liste" in shown())
        click("2. La tempête")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, started.component?.className)
        // Clicking an episode starts PlaybackActivity with that episode as JSON in the "episode"
        // extra (number 2 here) and closes the dialog.
        assertEquals(2, JSONObject(started.getStringExtra("episode")!!).getInt("number"))
        assertFalse(dialog().isShowing)
        main.selectNavigationRoute("ma-liste", true)
        // The favourite must then appear as a card on the ma-liste route.
        assertTrue(until { main.window.decorView.findViewWithTag<View>("title-serie:2001") != null })
    }

    @Test
    fun filmDetailSuggestsSimilarTitlesMutesShowsTheTrailerCodeAndPlays() {
        open(DemoStreams.provider, "films", "film:review-bunny")
        val detail = dialog()
        val texts = shown()
        assertTrue(texts.toString(), "Big Buck Bunny" in texts && listOf("Tears of Steel", "Elephants Dream", "Sintel").all { it in texts })
        click("Couper le son")
        // The mute button switches its label to "Activer le son", and the choice is stored so that
        // YouTubeConsent.soundOn returns false.
        assertTrue("Activer le son" in shown() && !YouTubeConsent.soundOn(app))
        click("Bande-annonce")
        // The trailer action shows a YouTube search link with the title URL-encoded, each space
        // written as %20.
        assertTrue(shown().any { "youtube.com/results?search_query=Big%20Buck%20Bunny" in it })
        // Uses the saved detail dialog rather than dialog(), so the click reaches the detail's
        // play button even if a newer dialog was recorded.
        views(detail.window!!.decorView).first { it is TextView && it.text == "Lecture" }.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals("film:review-bunny", JSONObject(started.getStringExtra("title")!!).getString("id"))
    }

    @Test
    fun titleSearchHintsFindsAndOpensATitle() {
        val root = start(xtream())
        views(root).first { it is TextView && it.text == "Rechercher" }.performClick()
        val search = dialog()
        search.window!!.decorView.findViewWithTag<View>("search-submit").performClick()
        // Submitting an empty field keeps the dialog open and shows a prompt.
        assertTrue("Entrez un titre pour commencer." in shown())
        search.window!!.decorView.findViewWithTag<EditText>("search-input").setText("info")
        search.window!!.decorView.findViewWithTag<View>("search-submit").performClick()
        assertFalse(search.isShowing)
        // Searching "info" closes the dialog and shows matching cards on the main screen, here
        // live channel 104.
        assertTrue(until { root.findViewWithTag<View>("title-live:104") != null })
        root.findViewWithTag<View>("title-live:104").performClick()
        // dialog() !== search waits for a dialog other than the search one, the channel's detail.
        assertTrue(until { dialog() !== search && "Info Continu" in shown() && "Lecture" in shown() })
    }

    @Test
    fun smartSearchAsksForAiConsentSaysWhenUnpaidAndFindsTitlesWhenPaid() {
        val http = OkHttpClient()
        fun post(path: String, body: JSONObject) = http.newCall(Request.Builder().url("https://127.0.0.1:${cloud.address.port}$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { JSONObject(it.body!!.string()) }
        // Pairs without the UI through begin, confirm and poll. Smart search then goes through
        // three stages: a consent prompt, then an upgrade message shown inside the search dialog
        // because the plan is free, then, once premium, a submit that closes the dialog and shows
        // serie:2001.
        val begin = post("/v1/device/begin", JSONObject().put("name", "TV"))
        CloudStandIn.confirm(begin.getString("code"), "account-tv")
        val session = post("/v1/device/poll", JSONObject().put("deviceSecret", begin.getString("deviceSecret")))
        store.saveCloudSession(session.getString("token"), "account-tv", "TV")
        start(xtream())
        main.selectNavigationRoute("series", true)
        main.openRemoteSearch()
        val search = dialog()
        search.window!!.decorView.findViewWithTag<View>("search-mode-smart").performClick()
        search.window!!.decorView.findViewWithTag<EditText>("search-input").setText("un phare en mer")
        search.window!!.decorView.findViewWithTag<View>("search-submit").performClick()
        // The consent dialog is read with views() instead of shown(), so its texts come from every
        // TextView in its window.
        assertTrue(until { dialog() !== search && "Autoriser l’envoi" in views(dialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() } })
        click("Autoriser l’envoi")
        assertTrue(until { "Passez à Obsaren Premium pour profiter de la recherche IA. La recherche par titre reste disponible." in Start.texts(search.window!!.decorView) })
        // Premium until 86 400 000 ms (one day) from now, set in CloudStandIn.plans, which the
        // server consults for this account.
        CloudStandIn.plans["account-tv"] = JSONObject().put("plan", "premium").put("expiresAt", System.currentTimeMillis() + 86_400_000)
        search.window!!.decorView.findViewWithTag<View>("search-submit").performClick()
        assertTrue(until { !search.isShowing && main.window.decorView.findViewWithTag<View>("title-serie:2001") != null })
    }

    @Test
    fun trailerPreviewMountsTheYouTubePlayerGoesFullScreenAndFallsBackToYouTube() {
        start(DemoStreams.provider)
        val frame = DetailPreviewFrame(main)
        val cinema = CinemaPreview(main, Art(), "", 480)
        frame.addView(cinema)
        main.setContentView(frame)
        cinema.bind("TearsTrail1")
        val web = frame.findViewWithTag<WebView>("official-youtube")
        val page = shadowOf(web).lastLoadDataWithBaseURL
        // The page in the WebView calls installYouTube with a JSON config holding the video id;
        // the nonce is read from the text between the last "installYouTube(" and the following
        // ");".
        assertTrue(page.data.contains("function installYouTube") && page.data.contains("\"id\":\"TearsTrail1\""))
        val nonce = JSONObject(page.data.substringAfterLast("installYouTube(").substringBefore(");")).getString("nonce")
        val bridge = shadowOf(web).getJavascriptInterface("ObsarenPlayer")
        // The bridge's event method is found by reflection, with String, String and Int
        // parameters.
        val event = bridge.javaClass.getMethod("event", String::class.java, String::class.java, Int::class.java)
        // An error carrying the wrong nonce must be ignored: error 150 removes the player later,
        // but here the WebView survives. The state event with the real nonce then makes the
        // WebView fully opaque once a second of looper time has passed.
        event.invoke(bridge, "forged", "error", 150)
        event.invoke(bridge, nonce, "state", 1)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1f, web.alpha)
        assertTrue(cinema.showFullscreen())
        assertTrue(dialog().window!!.decorView.findViewWithTag<View>("preview-fullscreen") != null)
        dialog().dismiss()
        ShadowLooper.idleMainLooper()
        // Dismissing the fullscreen dialog puts the preview back into frame.
        assertTrue(cinema.parent === frame)
        event.invoke(bridge, nonce, "error", 150)
        ShadowLooper.idleMainLooper()
        // A genuine error 150 removes the WebView and disables retry; entering the controls then
        // opens the YouTube watch URL with ACTION_VIEW.
        assertTrue(frame.findViewWithTag<View>("official-youtube") == null && !cinema.canRetry)
        cinema.enterControls()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.youtube.com/watch?v=TearsTrail1", opened.action to opened.dataString)
    }
}
