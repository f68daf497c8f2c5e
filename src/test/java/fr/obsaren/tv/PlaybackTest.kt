package fr.obsaren.tv

import android.content.Intent
import fr.obsaren.tv.stubs.ProviderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val server = ProviderStandIn.start()
    private val store = Store(RuntimeEnvironment.getApplication())

    @Before
    fun provider() {
        store.saveProvider(Provider("p", "Stand-in", "http://127.0.0.1:${server.address.port}", "demo", "demo"))
        ProviderStandIn.requests.clear()
    }

    @After
    fun stop() = server.stop(0)

    /** As MainActivity.play builds it. */
    private fun play(t: Title, position: Long = 0) = Robolectric.buildActivity(PlaybackActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java).putExtra("title", t.json().toString()).putExtra("position", position)).setup()

    private fun until(what: () -> Boolean): Boolean {
        repeat(200) { if (what()) return true; ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(50) }
        return what()
    }

    private fun requested(path: String) = until { "GET $path" in ProviderStandIn.requests }

    @Test
    fun filmStartsAtTheResumePositionAndSavesItOnLeaving() {
        val film = Title("film:1001", "1001", "film", "Big Buck Bunny", "1", "Animation")
        val controller = play(film, 42_000)
        assertEquals(42_000L, controller.get().player!!.currentPosition)
        controller.pause()
        assertEquals(42_000L, store.progress().first { it.titleId == film.id }.position)
        assertTrue(ProviderStandIn.requests.toString(), requested("/movie/demo/demo/1001.mp4"))
    }

    @Test
    fun liveChannelRequestsItsStream() {
        play(Title("live:101", "101", "live", "France 2 FHD", "20", "France TNT"))
        assertTrue(ProviderStandIn.requests.toString(), requested("/live/demo/demo/101.mp4"))
    }

    @Test
    fun refusedStreamShowsTheCodesMessage() {
        val activity = play(Title("film:1004", "1004", "film", "Elephants Dream", "2", "Science-fiction", extension = "avi")).get()
        val message = PlaybackFailure.message("ERROR_CODE_IO_BAD_HTTP_STATUS", 403)
        assertTrue(ProviderStandIn.requests.toString() + Start.texts(activity.window.decorView) + activity.player?.playerError, until { message in Start.texts(activity.window.decorView) })
    }

    @Test
    fun demoChannelStartsThePlayerAndAnUnknownOneNothing() {
        fun start(id: String) = shadowOf(Robolectric.buildActivity(DemoPlaybackActivity::class.java,
            Intent().putExtra("channel", id)).setup().get()).nextStartedActivity
        assertEquals("live:demo-animation", start("live:demo-animation").getStringExtra("demoId"))
        assertNull(start("live:nope"))
    }
}
