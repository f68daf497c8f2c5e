/*
 * Tests live channels: previews on the direct route, the guide and quality panels of the player,
 * reconnection after a channel ends, and the retry order of LiveRecovery. A ProviderStandIn server
 * starts as each instance is built, a provider on its port is saved, and ProviderStandIn.requests
 * is cleared, so the assertions see the requests of this test as strings such as "GET
 * /live/demo/demo/101.mp4". The server is held in a var so that the first test can stop it and
 * start a new one on the same port. until(root) and views(root) are polling and search helpers
 * shared with the other tests.
 */
package fr.obsaren.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import fr.obsaren.tv.stubs.ProviderStandIn
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private var server = ProviderStandIn.start()
    private val port = server.address.port
    private val app = RuntimeEnvironment.getApplication()

    init {
        Store(app).saveProvider(Provider("p", "Stand-in", "http://127.0.0.1:$port", "demo", "demo"))
        ProviderStandIn.requests.clear()
    }

    @After
    fun stop() { closeAll(); server.stop(0) }

    /**
     * Calls the view's focus listener with hasFocus true directly, without moving real focus; if
     * the view has no listener, this throws a NullPointerException.
     */
    private fun focus(root: View, tag: String) = root.findViewWithTag<View>(tag).let { it.onFocusChangeListener.onFocusChange(it, true) }

    @Test
    fun directRoutePreviewsAChannelAndRecoversOnceWhenItsStreamFails() {
        val main = launch(MainActivity::class.java).get()
        val root = main.window.decorView
        // The private data field of MainActivity is read by reflection; the test waits until it is
        // set before choosing a route.
        val data = MainActivity::class.java.getDeclaredField("data").apply { isAccessible = true }
        until(root) { data.get(main) != null }
        main.selectNavigationRoute("direct", true)
        assertTrue(until(root) { root.findViewWithTag<View>("title-live:101") != null })
        focus(root, "title-live:101")
        assertTrue(until(root) { "GET /live/demo/demo/101.mp4" in ProviderStandIn.requests })
        // Focusing a channel makes its preview request the channel's stream and its short EPG.
        assertTrue(until(root) { ProviderStandIn.requests.any { "action=get_short_epg&stream_id=101" in it } })
        server.stop(0)
        focus(root, "title-live:102")
        // With the server down, focusing the next channel must show the reconnecting text.
        assertTrue(until(root) { "Reconnexion…" in Start.texts(root) })
        // Restarting on the same port lets the retry fetch channel 102.
        server = ProviderStandIn.start(port)
        assertTrue(until(root) { "GET /live/demo/demo/102.mp4" in ProviderStandIn.requests })
    }

    @Test
    fun playerPanelShowsNowOnTheGuideAndOtherQualities() {
        val channel = Title("live:102", "102", "live", "Arte FHD", "20", "France TNT")
        val activity = launch(PlaybackActivity::class.java, Intent(app, PlaybackActivity::class.java)
            .putExtra("title", channel.json().toString()).putExtra("position", 0L)).get()
        val root = activity.window.decorView
        fun open(label: String) = views(root).first { it is Button && it.text == label }.performClick()
        open("En ce moment")
        // The "now" panel shows the minutes remaining of the current programme.
        assertTrue(until(root) { Start.texts(root).any { it.endsWith("min restantes") } })
        open("Programmes")
        // The guide must list more than two entries, among them one containing "Sintel".
        assertTrue(until(root) { views(root).count { it.tag == "live-guide-entry" } > 2 })
        assertTrue(Start.texts(root).any { "Sintel" in it })
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertNull(root.findViewWithTag("live-panel-guide"))
        // A back press, both down and up, closes only the guide panel; the activity keeps running.
        assertFalse(activity.isFinishing)
        open("Qualité")
        assertTrue(until(root) { root.findViewWithTag<View>("live-quality-103") != null })
        val current = root.findViewWithTag<View>("live-quality-102")
        // dispatchKeyEvent returns true for up and for left, so both keys are handled on the
        // current quality entry.
        assertTrue(current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        assertTrue(current.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)))
        root.findViewWithTag<View>("live-quality-103").performClick()
        // Picking quality 103 makes the player request that stream.
        assertTrue(until(root) { "GET /live/demo/demo/103.mp4" in ProviderStandIn.requests })
    }

    @Test
    fun endedChannelReconnectsInsteadOfFailing() {
        val activity = launch(PlaybackActivity::class.java, Intent(app, PlaybackActivity::class.java)
            .putExtra("title", Title("live:101", "101", "live", "France 2 FHD", "20", "France TNT").json().toString())).get()
        val root = activity.window.decorView
        ProviderStandIn.requests.clear()
        // recoverLive with terminal LIVE_ENDED shows the interrupted message at once and then
        // requests the channel again; the check accepts any extension after "101.".
        activity.recoverLive(activity.player!!, terminal = "LIVE_ENDED")
        assertTrue("Connexion interrompue" in Start.texts(root))
        assertTrue(until(root) { ProviderStandIn.requests.any { "/live/demo/demo/101." in it } })
    }

    @Test
    fun recoveryTriesHlsThenTheOtherFormAndGivesUp() {
        val recovery = LiveRecovery()
        // On the same LiveRecovery: next(403) returns false, the next two calls without a code
        // return true (first with useHls set, then with it cleared), and a fourth call returns
        // false.
        assertFalse(recovery.next(403))
        assertTrue(recovery.next() && recovery.useHls)
        assertTrue(recovery.next() && !recovery.useHls)
        assertFalse(recovery.next())
    }
}
