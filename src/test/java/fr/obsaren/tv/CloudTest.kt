/*
 * Exercises cloud pairing, sign-out, moving the account backup, sync restore and paid-feature
 * checks through MainActivity's account dialog under Robolectric, against an HttpsStandIn server
 * whose address is put in the obsaren.redirect system property. up() builds a fresh server,
 * activity and Store before each test, and down() closes them. Most tests first call pair(), which
 * reads the code the TV shows and confirms it through CloudStandIn the way a phone would. Tests
 * that need background sync then call syncLoop() and poll the cloudStatus preference with waitFor,
 * which pumps the main looper between tries. The last two tests call SyncJournal and
 * SourceDeletionSync directly, with no UI.
 */
package fr.obsaren.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpsServer
import fr.obsaren.tv.stubs.CloudStandIn
import fr.obsaren.tv.stubs.HttpsStandIn
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private lateinit var server: HttpsServer
    private lateinit var activity: MainActivity
    /**
     * A Store on the same activity, through which the tests read what the app saved (the session
     * after pairing, the sync status) and write data for it to sync.
     */
    private lateinit var store: Store

    @Before fun up() {
        server = HttpsStandIn.start()
        // Set before the activity is launched, so the address is already in place when the app
        // starts.
        System.setProperty("obsaren.redirect", "127.0.0.1:${server.address.port}")
        activity = launch(MainActivity::class.java).get()
        store = Store(activity)
    }

    /**
     * stop(0) shuts the server down without waiting for exchanges still in progress.
     */
    @After fun down() { closeAll(); server.stop(0) }

    /**
     * Calls done until it returns true, pumping 100 ms of the main looper and then sleeping 50 ms
     * of real time between tries, so main-thread work and background threads both move on; once
     * the deadline passes, check throws IllegalStateException("timeout").
     */
    private fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    /**
     * Robolectric's most recent AlertDialog, so once one dialog opens another, shown() and press()
     * act on the newer one.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun shown() = Start.texts(dialog().window!!.decorView)
    /**
     * Idling the main looper after the click lets work the click posted, such as opening the next
     * dialog, finish before the next step.
     */
    private fun press(button: Int) { dialog().getButton(button).performClick(); ShadowLooper.idleMainLooper() }

    private fun openAccount() {
        val views = ArrayList<View>()
        // findViewsWithText matches any text that contains "Menu", ignoring case, so first{} keeps
        // only the view whose text is exactly "Menu".
        activity.window.decorView.findViewsWithText(views, "Menu", View.FIND_VIEWS_WITH_TEXT)
        views.first { (it as TextView).text == "Menu" }.performClick()
        ShadowLooper.idleMainLooper()
        // Picks the second entry of the menu's list dialog, the one the tests use to open the
        // account dialog.
        shadowOf(dialog()).clickOnItem(1)
        ShadowLooper.idleMainLooper()
    }

    /** Pairs through the account dialog, the phone's part done by the stand-in's confirm. */
    private fun pair(accountId: String? = null): JSONObject {
        openAccount()
        // The pairing code is two groups of four characters from A–Z and 2–9 with a space between
        // them, for example "ABCD 2345"; the regex picks it out from the dialog's other texts.
        val code = Regex("[A-Z2-9]{4} [A-Z2-9]{4}")
        waitFor { shown().any(code::matches) }
        // The first value of confirm's result must be 200, the HTTP OK status.
        assertEquals(200, CloudStandIn.confirm(shown().first(code::matches), accountId).first)
        waitFor { "✓ Télé associée" in shown() }
        // Non-null only after the app has saved the session; otherwise !! fails the test with a
        // NullPointerException.
        return store.cloudSession()!!
    }

    /** The loop the application started, bound again to this test's application (Robolectric makes one a test). */
    private fun syncLoop() = CloudSync::class.java.getDeclaredField("started").run {
        isAccessible = true
        // Fails if the application never started the loop. Clearing the private started flag lets
        // CloudSync.start run again, this time with the current test's application.
        check(getBoolean(null)) { "CloudSync not started" }
        setBoolean(null, false); CloudSync.start(RuntimeEnvironment.getApplication())
    }

    /**
     * The sync status text the app saves; the tests poll it for exact phrases.
     */
    private fun status() = store.prefs.getString("cloudStatus", null)

    /**
     * Talks to the HttpsStandIn server directly with OkHttp, playing another device, and parses
     * the response body as JSON; a body that is not JSON throws.
     */
    private fun post(path: String, body: JSONObject, token: String = "") = OkHttpClient().newCall(Request.Builder()
        .url("https://127.0.0.1:${server.address.port}$path").header("Authorization", "Bearer $token")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { JSONObject(it.body!!.string()) }

    @Test fun pairsFromTheAccountMenu() {
        val session = pair("account-tv")
        assertEquals("account-tv", session.getString("accountId"))
        // Waits for the pairing dialog to close by itself, so that dialog() returns the account
        // dialog opened next.
        waitFor { !dialog().isShowing }
        openAccount()
        assertTrue(shown().toString(), shown().any { it.contains("est associé à votre compte.") })
    }

    @Test fun signingOutClearsTheSessionAndLogsOut() {
        val session = pair()
        waitFor { !dialog().isShowing }
        openAccount()
        // A neutral press followed by a positive press in the account dialog is the sign-out path
        // checked here: afterwards there is no local session and the dialog offers to pair again.
        press(DialogInterface.BUTTON_NEUTRAL)
        press(DialogInterface.BUTTON_POSITIVE)
        assertNull(store.cloudSession())
        assertTrue(shown().any { it.startsWith("Associer ") })
        // The server must now reject the old token with 401. It is polled because this can happen
        // after the local session has already been cleared.
        waitFor { CloudAccount.entitlements(session).first == 401 }
    }

    @Test fun backupHeldByAnotherDeviceMovesToThisTv() {
        // Another device named Salon pairs to the "family" account through the raw device API
        // (begin, confirm, poll) and pulls once, so the free backup is taken before this TV pairs
        // to the same account.
        val begin = post("/v1/device/begin", JSONObject().put("name", "Salon"))
        CloudStandIn.confirm(begin.getString("code"), "family")
        val other = post("/v1/device/poll", JSONObject().put("deviceSecret", begin.getString("deviceSecret")))
        post("/v1/pull", JSONObject(), other.getString("token"))
        pair("family")
        syncLoop()
        // The sync pass must report that another device is using the free backup. It gets 20 s
        // because it runs on CloudSync's own loop.
        waitFor(20) { status()?.startsWith("Un autre appareil utilise la sauvegarde gratuite") == true }
        waitFor { !dialog().isShowing }
        openAccount()
        // The negative button opens the backup dialog, whose positive button moves the backup to
        // this TV; a toast confirms the move, and the status ends up "up to date · this TV".
        press(DialogInterface.BUTTON_NEGATIVE)
        waitFor { "Sauvegarde du compte" in shown() }
        assertTrue(shown().any { it.startsWith("Le compte gratuit sauvegarde un appareil à la fois.") })
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor { ShadowToast.getTextOfLatestToast() == "Sauvegarde transférée · récupération en cours" }
        waitFor(20) { status() == "Sauvegarde gratuite à jour · cette TV" }
    }

    @Test fun favouriteAndResumePointComeBackToAFreshStore() {
        val film = DemoStreams.playbackTitle("film:review-bunny")!!
        // A resume point 60 000 ms into a 600 000 ms film, that is 1 minute of 10, saved together
        // with a favourite before pairing, so the first sync uploads both.
        val resume = Progress(film.id, "", 60_000, 600_000, film.name, "mp4")
        store.saveProvider(DemoStreams.provider)
        store.setFavorite(film, true)
        store.saveProgress(resume, 0)
        val session = pair()
        waitFor { "Films" in Start.texts(activity.window.decorView) }
        syncLoop()
        waitFor(20) { status() == "Sauvegarde gratuite à jour · cette TV" }
        // While CloudSync.lock is held, every preference is wiped and only the session and
        // provider are saved back, as a single block; the favourite and the exact Progress must
        // then return through a later sync.
        synchronized(CloudSync.lock) {
            store.prefs.edit().clear().commit()
            store.saveCloudSession(session.getString("token"), session.getString("accountId"), "TV")
            store.saveProvider(DemoStreams.provider)
        }
        waitFor(20) { film.id in store.ids("favorites") }
        assertEquals(listOf(resume), store.progress())
    }

    @Test fun refusedTokenAsksToPairAgain() {
        // Saves a session whose token the server does not accept; the loop must set the
        // expired-connection status and the authentication flag, and opening the account dialog
        // then drops the session.
        store.saveCloudSession("refused", "account-tv", "TV")
        syncLoop()
        waitFor(20) { status() == "Connexion expirée · associez à nouveau cette TV" }
        assertTrue(store.cloudAuthenticationRequired())
        openAccount()
        assertNull(store.cloudSession())
        assertTrue(shown().any { it.startsWith("Associer ") })
    }

    @Test fun smartSearchNeedsAPaidPlan() {
        val session = pair("account-tv")
        // lookup reports refusal by throwing, so the helper returns the exception message, or null
        // if nothing was thrown.
        fun search() = runCatching { CinemaSearch.lookup(store, "plongée en mer", "all", emptyList()) }.exceptionOrNull()?.message
        assertEquals("Passez à Obsaren Premium pour profiter de la recherche IA. La recherche par titre reste disponible.", search())
        // Makes the account premium until 86 400 000 ms (one day) from now; the same search then
        // fails one step later, asking for AI consent in the privacy settings.
        CloudStandIn.plans[session.getString("accountId")] = JSONObject().put("plan", "premium")
            .put("expiresAt", System.currentTimeMillis() + 86_400_000)
        assertEquals("Autorisez la recherche IA dans Confidentialité", search())
    }

    @Test fun journalQueuesAChangeOfAFractionalValue() {
        val journal = SyncJournal()
        fun snapshot(value: Double) = JSONObject().put("c|k", JSONObject().put("collection", "c").put("key", "k").put("value", JSONObject().put("rate", value)))
        // The first snapshot is observed and its pending entry removed by hand, so an entry for
        // "c|k" after the second call can only come from the change of rate from 1.0 to 1.5.
        journal.observe(snapshot(1.0)); journal.pending.remove("c|k")
        journal.observe(snapshot(1.5))
        assertTrue(journal.pending.has("c|k"))
    }

    @Test fun sourceRestoredElsewhereCountsAsALocalChange() {
        store.saveCloudSession("token", "account-tv", "TV")
        // A source key of 64 characters, recorded locally as deleted at revision 3.
        val key = "a".repeat(64)
        store.recordSourceDeletion(key, 3)
        // The server reports the same key as not deleted at revision 5, a newer revision than the
        // local deletion.
        val status = JSONObject().put("sourceDeletionSupported", true).put("sources", JSONArray()
            .put(JSONObject().put("key", key).put("revision", 5).put("deleted", false)))
        // The lambda replaces the network call and returns status 200 with the JSON above;
        // reconcile must return true and mark the source as present again.
        assertTrue(SourceDeletionSync.reconcile(store, store.cloudSession()!!) { _, _ -> 200 to status })
        assertFalse(store.sourceRemoved(key))
    }
}
