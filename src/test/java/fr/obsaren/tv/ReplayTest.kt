package fr.obsaren.tv

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import fr.obsaren.tv.stubs.CloudStandIn
import fr.obsaren.tv.stubs.HttpsStandIn
import fr.obsaren.tv.stubs.ProviderStandIn
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReplayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app).apply { saveProvider(Provider("p", "Stand-in", "http://127.0.0.1:$port", "demo", "demo")) }

    @After
    fun close() = closeAll()

    /**
     * Runs up to 200 rounds of idling the looper, checking the block and sleeping 50 ms, then
     * throws AssertionError "timeout". The first non-null value is returned.
     */
    private fun <T> until(what: () -> T?): T {
        repeat(200) { ShadowLooper.idleMainLooper(); what()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timeout")
    }
    /**
     * Depth-first, pre-order search. It returns this view if it matches, otherwise the first match
     * found among the children in order, or null if none match.
     */
    private fun View.find(test: (View) -> Boolean): View? = if (test(this)) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(test) } }
    /**
     * Tags are matched by prefix, so "replay-show:" finds the first show card of any id.
     */
    private fun View.tagged(tag: String) = find { (it.tag as? String)?.startsWith(tag) == true }
    private fun View.text(text: String) = find { (it as? TextView)?.text == text }
    /**
     * Looked up again on every call, so after a click opens a new dialog, the next call reaches
     * that dialog.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Launches a new MainActivity each time. A second call therefore tests what the screen
     * restores, not what it still holds in memory.
     */
    private fun replay(): MainActivity {
        val activity = launch(MainActivity::class.java).get()
        until { activity.window.decorView.tagged("route-replay") }.performClick()
        until { activity.window.decorView.tagged("replay-show:") }
        return activity
    }

    private fun texts(activity: MainActivity) = Start.texts(activity.window.decorView)

    @Test
    fun browserShowsCatchUpChannelsByThemeAndKeepsChannelAndDay() {
        var activity = replay()
        var root = activity.window.decorView
        val shown = texts(activity)
        // Shown is passed as the assertion message so that a failure prints every text on screen.
        assertTrue(shown.toString(), "France 2 FHD" in shown && "Arte FHD" in shown && "Arte HD" !in shown && "Info Continu" !in shown)
        assertTrue(shown.toString(), "Séries" in shown && "Le Phare" in shown && "Information" in shown)
        // Channel 102 is chosen, then yesterday in the guide. The relaunch below checks that both
        // choices were kept.
        root.tagged("replay-channel:102")!!.performClick()
        until { root.tagged("replay-show:sintel") }
        root.tagged("replay-guide")!!.performClick()
        val yesterday = LocalDate.now().minusDays(1)
        root.tagged("replay-day:$yesterday")!!.performClick()
        activity = replay()
        root = activity.window.decorView
        assertTrue(texts(activity).toString(), root.tagged("replay-show:sintel") != null)
        root.tagged("replay-guide")!!.performClick()
        // The day label is formatted with the French abbreviated weekday, day of month and
        // abbreviated month, to match the guide's heading.
        val day = yesterday.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH))
        assertTrue(texts(activity).toString(), texts(activity).any { it.endsWith("émissions · $day") })
    }

    @Test
    fun titleSearchFindsShowsAcrossChannelsAndBlockingKeepsTheOthers() {
        // A PIN and a profile limit must both be set for the parental choice offered on an edition
        // to act.
        store.setPin("1234"); store.setParentalMode("main", "12")
        val activity = replay()
        val root = activity.window.decorView
        root.text("Rechercher")!!.performClick()
        (dialog().tagged("search-input") as EditText).setText("journal")
        dialog().tagged("search-submit")!!.performClick()
        // The query "journal" finds three shows on different channels. Le Phare does not match and
        // is absent.
        until { root.text("3 émissions · choisissez une diffusion") }
        assertEquals("3 émissions disponibles", (root.tagged("replay-search-summary") as TextView).text)
        assertTrue(texts(activity).containsAll(listOf("Journal de 13h", "Journal de 20h", "Arte Journal")))
        assertNull(root.tagged("replay-show:le phare"))
        root.tagged("replay-show:arte journal")!!.performClick()
        dialog().tagged("replay-edition:")!!.performClick()
        dialog().text("Contrôle parental")!!.performClick()
        val pin = ShadowDialog.getLatestDialog() as AlertDialog
        (pin.window!!.decorView.find { it is EditText } as EditText).setText("1234")
        // The typed PIN is given a looper pass before the OK press.
        ShadowLooper.idleMainLooper(); pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog shown after the PIN prompt is recognised by not being the prompt itself. Its
        // second item is clicked, after which only Arte Journal leaves the results and the count
        // falls from 3 to 2.
        until { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== pin } }.let { shadowOf(it).clickOnItem(1) }
        until { root.text("2 émissions · choisissez une diffusion") }
        assertNull(root.tagged("replay-show:arte journal"))
    }

    @Test
    fun smartSearchSaysPremiumIsNeeded() {
        val https = HttpsStandIn.start()
        System.setProperty("obsaren.redirect", "127.0.0.1:${https.address.port}")
        val http = OkHttpClient()
        fun post(path: String, body: JSONObject) = JSONObject(http.newCall(Request.Builder().url("https://127.0.0.1:${https.address.port}$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().body!!.string())
        val begin = post("/v1/device/begin", JSONObject().put("name", "TV"))
        CloudStandIn.confirm(begin.getString("code"))
        val session = post("/v1/device/poll", JSONObject().put("deviceSecret", begin.getString("deviceSecret")))
        store.saveCloudSession(session.getString("token"), session.getString("accountId"), "TV")
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val body = LinearLayout(activity).also(activity::setContentView)
        // The panel is built directly on a bare Activity with a LinearLayout as its body, so only
        // the panel's own views are searched.
        ReplayPanel(activity, Repository(activity), store, body, Handler(Looper.getMainLooper()), null, "un film d'animation", true) { _, _ -> }.load()
        val status = until { (body.tagged("replay-search-status") as TextView?)?.takeIf { "Premium" in it.text } }
        assertTrue(status.text.toString(), status.text.startsWith("Passez à Obsaren Premium"))
        // The server and the redirect are cleaned up only here at the end, since this class has no
        // per-test server.
        https.stop(0); System.clearProperty("obsaren.redirect")
    }

    @Test
    fun choosingAShowPlaysItFromItsSavedPosition() {
        val activity = replay()
        activity.window.decorView.tagged("replay-show:le phare")!!.performClick()
        val edition = dialog().tagged("replay-edition:")!!
        val id = (edition.tag as String).removePrefix("replay-edition:")
        // The progress is saved after the edition id is read and before its dialog is opened, so
        // the dialog offers "▶ Reprendre".
        store.saveProgress(Progress(id, "", 754_000, 3_300_000, "Le Phare", "m3u8"), 0)
        edition.performClick()
        dialog().text("▶ Reprendre")!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, intent.component!!.className)
        assertEquals(id, JSONObject(intent.getStringExtra("title")!!).getString("id"))
        assertEquals(754_000L, intent.getLongExtra("position", 0))
        // Playing the edition also records its id in the stored replay titles of provider p.
        assertTrue(store.prefs.getString("data:p:main:replayTitles", "")!!.contains(id))
    }

    @Test
    fun sliceAndPlayerKeepProgrammeTime() {
        val title = Title("replay:101:1", "101", "replay", "Le Phare", "20", "France 2", replayStart = "2026-12-16:20-30", replayMinutes = 90)
        // The title starts at 20:30 and lasts 90 min. 754_000 ms splits into 720_000 (12 whole
        // minutes) plus 34_000, so the slice starts at 20:42, lasts 90 − 12 = 78 min, and playback
        // begins 34 s into it.
        val slice = ReplaySchedule.slice(title, 754_000)
        assertEquals(ReplaySchedule.Slice(title.copy(replayStart = "2026-12-16:20-42", replayMinutes = 78), 720_000, 34_000), slice)
        // 9_000_000 ms lies beyond the 90-minute end of 5_400_000. The slice clamps it to offset
        // plus position of 5_399_999, one millisecond before the end.
        assertEquals(5_399_999L, ReplaySchedule.slice(title, 9_000_000).let { it.offsetMs + it.positionMs })
        val seeks = mutableListOf<Long>()
        // The new ExoPlayer is at 0, and the offset of 720_000 is added to give the reported
        // position.
        val player = ReplayPlayer(ExoPlayer.Builder(app).build(), 5_400_000, slice.offsetMs, seeks::add)
        assertEquals(720_000L, player.currentPosition)
        // SeekForward from 720_000 is reported as 735_000. The seek with a media item index is not
        // reported, and seekTo(30_000) is reported as 30_000.
        player.seekForward(); player.seekTo(1, 0); player.seekTo(30_000)
        assertEquals(listOf(735_000L, 30_000L), seeks)
        player.release()
    }

    @Test
    fun onlyEndedArchivedProgrammesInsideTheWindowCount() {
        // Now is in epoch seconds, and the channel keeps archives for 2 days.
        val now = 1_800_000_000L
        val channel = Title("live:101", "101", "live", "France 2", "20", "TNT", archiveDays = 2)
        fun row(start: Long, stop: Long, archive: Int = 1) = JSONObject().put("start_timestamp", start).put("stop_timestamp", stop)
            .put("has_archive", archive).put("start", "2027-01-15 08:00:00").put("title", "Journal")
        val kept = ReplaySchedule.programme(channel, row(now - 3_600, now - 1_800), now)!!
        // The start label comes from the row's start text, not its timestamps. The length is (stop
        // − start) / 60 = 1_800 / 60 = 30 min.
        assertEquals("2027-01-15:08-00" to 30, kept.replayStart to kept.replayMinutes)
        // The replay expires 2 × 86_400 s after its start timestamp.
        assertEquals(now - 3_600 + 2 * 86_400, kept.replayExpires)
        // A replay shared through the account comes back with its minimum age.
        assertEquals(16, ReplaySchedule.restore(kept.id, kept.name, ReplaySchedule.shared(kept.copy(minimumAge = 16)))!!.minimumAge)
        // Rejected rows: one still running, one without the archive flag, and one that started 3
        // days ago, which is outside the 2-day window.
        assertNull(ReplaySchedule.programme(channel, row(now - 600, now + 600), now))
        assertNull(ReplaySchedule.programme(channel, row(now - 3_600, now - 1_800, 0), now))
        assertNull(ReplaySchedule.programme(channel, row(now - 3 * 86_400, now - 3 * 86_400 + 1_800), now))
        // A replay is no longer available at its exact expiry second.
        assertFalse(ReplaySchedule.available(kept, kept.replayExpires))
        val recovery = ReplayRecovery()
        // A retry one second before the 5_400_000 end is refused. Retries at 60_000 are allowed
        // twice, then refused.
        assertFalse(recovery.retry(5_399_000, 5_400_000))
        assertTrue(recovery.retry(60_000, 5_400_000) && recovery.retry(60_000, 5_400_000))
        assertFalse(recovery.retry(60_000, 5_400_000))
    }

    companion object {
        val port by lazy { ProviderStandIn.start().address.port }
    }
}
