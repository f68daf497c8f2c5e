package fr.obsaren.tv

import android.content.Intent
import android.view.View
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import fr.obsaren.tv.stubs.ProviderStandIn
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val server = ProviderStandIn.start()
    private val store = Store(RuntimeEnvironment.getApplication())

    @Before
    fun provider() {
        store.saveProvider(Provider("p", "Stand-in", "http://127.0.0.1:${server.address.port}", "demo", "demo"))
    }

    @After
    fun stop() { closeAll(); server.stop(0) }

    /**
     * The only test that plays this fixed title directly is the controls test. The other tests
     * reach their titles through the catalogue.
     */
    private val film = Title("film:1001", "1001", "film", "Big Buck Bunny", "1", "Animation")

    /** As MainActivity.play builds it. */
    private fun play(t: Title, position: Long = 0) = launch(PlaybackActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java).putExtra("title", t.json().toString()).putExtra("position", position))

    /**
     * Polls up to 200 times. Each round advances the main looper by 100 ms of Robolectric time and
     * sleeps 50 ms of real time so loading threads can progress. One final check runs after the
     * loop, so the predicate is evaluated at most 201 times.
     */
    private fun until(what: () -> Boolean): Boolean {
        repeat(200) { if (what()) return true; ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(50) }
        return what()
    }

    /**
     * Ready alone is not enough: the position must also be more than a second past from. For
     * example, from = 5_000 needs currentPosition above 6_000, which shows that playback time is
     * really advancing.
     */
    private fun playing(player: ExoPlayer, from: Long = 0) = until { player.playbackState == Player.STATE_READY && player.currentPosition > from + 1_000 }

    /** The main screen on the current source, waiting for [route]'s card of [id]. */
    private fun main(route: String, id: String) = launch(MainActivity::class.java).get().also { main ->
        val root = main.window.decorView
        // Waits for the route tab before selecting it, then for the title card. Callers therefore
        // get a screen whose card can be clicked or focused at once.
        assertTrue(until(root) { root.findViewWithTag<View>("route-$route") != null })
        main.selectNavigationRoute(route, true)
        assertTrue(until(root) { root.findViewWithTag<View>("title-$id") != null })
    }

    @Test
    fun m3uFilmPlaysFromItsDetailSavesItsProgressAndResumesThere() {
        val https = ProviderStandIn.start(https = true)
        val source = "https://provider.test:${https.address.port}"
        // Selecting m makes the playlist the current source, so main() lists its entries instead
        // of provider p's.
        store.saveProvider(Provider("m", "Playlist", "$source/get.php?username=demo&password=demo", "", "", "m3u")); store.selectProvider("m")
        // The id is computed from the stream URL the playlist lists, so it matches the tag on the
        // card the catalogue builds.
        val id = "film:" + M3uPlaylist.identifier("$source/movie/demo/demo/1001.mp4")
        // Each call launches a new MainActivity, opens the film's detail dialog from its card,
        // clicks the labelled action and launches whatever Intent the main screen started.
        fun fromDetail(label: String) = main("films", id).let { main ->
            main.window.decorView.findViewWithTag<View>("title-$id").performClick()
            click(ShadowDialog.getLatestDialog().window!!.decorView, label)
            launch(PlaybackActivity::class.java, shadowOf(main).nextStartedActivity)
        }
        val first = fromDetail("Lecture")
        assertTrue(playing(first.get().player!!))
        // Pausing the first playback is what stores the position that the progress list then holds
        // for this id.
        first.pause()
        val saved = store.progress().first { it.titleId == id }.position
        // Reprendre must start at or after the saved position and then advance more than a second
        // beyond it.
        val player = fromDetail("Reprendre").get().player!!
        assertTrue(player.currentPosition >= saved && playing(player, saved))
        https.stop(0)
    }

    @Test
    fun directChannelPreviewsAndPlaysFullScreen() {
        val main = main("direct", "live:101")
        val card = main.window.decorView.findViewWithTag<View>("title-live:101")
        // Giving the card focus is what starts the main screen's preview player. The card is only
        // clicked for full-screen playback once that preview is ready.
        card.onFocusChangeListener.onFocusChange(card, true)
        assertTrue(until { main.preview?.playbackState == Player.STATE_READY })
        card.performClick()
        assertTrue(playing(launch(PlaybackActivity::class.java, shadowOf(main).nextStartedActivity).get().player!!))
    }

    @Test
    fun refusedStreamShowsTheCodesMessageAndItsDiagnostics() {
        val activity = play(Title("film:1004", "1004", "film", "Elephants Dream", "2", "Science-fiction", extension = "avi")).get()
        // The expected text is built by PlaybackFailure.message for a bad HTTP status of 403, so
        // the test follows any wording change made there.
        val message = PlaybackFailure.message("ERROR_CODE_IO_BAD_HTTP_STATUS", 403)
        assertTrue(until { message in Start.texts(activity.window.decorView) })
        // The details button is found by its visible text, and the dialog it opens must mention
        // the HTTP status.
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Détails techniques", View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        assertTrue(Start.texts(ShadowDialog.getLatestDialog().window!!.decorView).any { "HTTP 403" in it })
    }

    @Test
    fun controlsPauseSeekAndOpenTheSettingsWithTheClipsAudioTrack() {
        val activity = play(film).get()
        val player = activity.player!!
        assertTrue(playing(player))
        // Clicks a control by its Media3 UI id inside the activity's PlayerView.
        fun press(id: Int) = activity.playerView.findViewById<View>(id).performClick()
        press(androidx.media3.ui.R.id.exo_play_pause)
        assertFalse(player.playWhenReady)
        // The second play/pause press resumes playback before the rewind, so the assertion below
        // can require playWhenReady together with a position under one second.
        press(androidx.media3.ui.R.id.exo_play_pause)
        press(androidx.media3.ui.R.id.exo_rew_with_amount)
        assertTrue(player.playWhenReady && player.currentPosition < 1_000)
        press(androidx.media3.ui.R.id.exo_settings)
        // Media3's settings menu is a PopupWindow, not a dialog, so it is read from the
        // application shadow's latest popup.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        assertEquals("Réglages de lecture", Start.texts(popup).first())
        popup.findViewWithTag<View>("settings-audio").performClick()
        assertTrue(popup.findViewWithTag<View>("audio-0") != null)
    }

    @Test
    fun mediaPolicyRefusesAPlainEntryAndLocalHopsFromAnotherHost() {
        // Validates every URL in order on one policy instance, as a single chain of hops. Returns
        // the reason of the first MediaTransportException thrown, or null when all pass.
        fun reason(vararg urls: String) = MediaTransportPolicy().let { policy ->
            runCatching { urls.forEach { policy.validate(it.toHttpUrl()) } }.exceptionOrNull()?.let { (it as MediaTransportException).reason }
        }
        assertEquals("MEDIA_SECURE_ENTRY_REQUIRED", reason("http://cdn.example/a.ts"))
        assertEquals("MEDIA_LOCAL_REDIRECT_BLOCKED", reason("https://cdn.example/a.ts", "http://192.168.1.2/b.ts"))
        assertEquals("MEDIA_URL_CREDENTIALS", reason("https://u:p@cdn.example/a.ts"))
        assertNull(reason("http://127.0.0.1:8080/live/a.ts", "http://127.0.0.1:8080/b.ts"))
    }

    @Test
    fun stallsAreRepairedTwiceThenGivenUp() {
        val stability = PlaybackStability()
        // Each of the three rounds starts with one advancing observation, then 12 seconds of
        // stalled ones. Null results are dropped, so only the actions taken are kept, in order,
        // across all rounds.
        val actions = listOf(0, 20, 40).flatMap { start ->
            stability.observe(start.toDouble(), eligible = true, waiting = false, advanced = true)
            (1..12).mapNotNull { stability.observe(start + it.toDouble(), eligible = true, waiting = true, advanced = false) }
        }
        assertEquals(listOf("RECONNECT", "STABILIZE", "REINFORCE", "STABILIZE", "GIVE_UP"), actions.map { it.name })
    }

    @Test
    fun demoChannelStartsThePlayerAndAnUnknownOneNothing() {
        // Returns the Intent the demo activity started, or null when it started none.
        fun start(id: String) = shadowOf(launch(DemoPlaybackActivity::class.java,
            Intent().putExtra("channel", id)).get()).nextStartedActivity
        assertEquals("live:demo-animation", start("live:demo-animation").getStringExtra("demoId"))
        assertNull(start("live:nope"))
    }
}
