package fr.obsaren.tv

import android.app.AlertDialog
import android.content.pm.Signature
import android.view.View
import android.widget.TextView
import fr.obsaren.tv.stubs.HttpsStandIn
import java.io.File
import java.util.jar.JarFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl

@RunWith(RobolectricTestRunner::class)
class RemoteUpdateTest {
    /**
     * Both are created when JUnit builds the test instance, before any test body runs.
     */
    private val activity = launch(MainActivity::class.java).get()
    private val server = HttpsStandIn.start()

    @After
    fun stop() {
        closeAll()
        server.stop(0)
        System.clearProperty("obsaren.redirect")
        System.clearProperty("standin.update.mismatch")
    }

    /**
     * Idles the main looper, then evaluates the block until it returns non-null. After 10 s of
     * real time, check throws an IllegalStateException with the message "timeout". Idling before
     * each check lets work posted to the main thread be seen.
     */
    private fun <T> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timeout" }
            Thread.sleep(50)
        }
    }

    /**
     * findViewsWithText also accepts partial matches, so the exact text is compared here.
     * performClick returns a non-null Boolean, which ends the wait as soon as a matching view
     * exists.
     */
    private fun click(text: String) = waitFor {
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .firstOrNull { (it as TextView).text == text }?.performClick()
    }

    /**
     * Picks the menu item by its label's index, then returns the latest alert dialog, which is the
     * one that item opened.
     */
    private fun menu(item: String): AlertDialog {
        click("Menu")
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(menu).clickOnItem(shadowOf(menu).items.indexOf(item))
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Running the handler on its own thread lets waitFor keep idling the main looper while the
     * call is in progress. The result is the status code and the JSON body.
     */
    private fun remote(path: String, data: JSONObject = JSONObject(), bearer: String = ""): Pair<Int, JSONObject> {
        var result: Pair<Int, JSONObject>? = null
        Thread { result = RemoteHub.handle(path, data, bearer) }.start()
        return waitFor { result }
    }

    private fun pair(): String {
        // What pairingData() sets once the TLS server runs (it cannot start here, see the report).
        RemoteHub::class.java.getDeclaredField("pairingSecret").apply { isAccessible = true }.set(RemoteHub, "s")
        RemoteHub::class.java.getDeclaredField("pairingUntil").apply { isAccessible = true }
            .set(RemoteHub, System.currentTimeMillis() + 60_000)
        // The secret written above is traded for a token, which later calls pass as the bearer.
        return remote("/v1/pair", JSONObject().put("secret", "s")).second.getString("token")
    }

    @Test
    fun pairedRemoteSearchesTypesAndPlaysOnTheCatalogue() {
        // Makes the launched activity the hub's current one before any request reaches the hub.
        if (!RemoteHub.isCurrent(activity)) RemoteHub.onActivityResumed(activity)
        click("Mode démonstration")
        val hub = menu("Télécommande")
        assertEquals("Télécommande Obsaren", shadowOf(hub).title)
        assertTrue(shadowOf(hub).items.contains("Associer un Mac, iPhone ou iPad"))
        hub.dismiss()
        val token = pair()
        // The same search is refused without a bearer and accepted with the token.
        assertEquals(401, remote("/v1/search").first)
        assertEquals(200, remote("/v1/search", bearer = token).first)
        // Robolectric gives a dialog no window focus; the platform gives it to the search window shown.
        Shadow.extract<ShadowViewRootImpl>(ShadowDialog.getLatestDialog().window!!.decorView.viewRootImpl)
            .callWindowFocusChanged(true)
        // The text request names the input id read from the state, which directs the typed and
        // submitted text to that field.
        val input = remote("/v1/state", bearer = token).second.getString("inputId")
        assertEquals(200, remote("/v1/text", JSONObject().put("inputId", input).put("text", "Sintel").put("submit", true), token).first)
        waitFor { "« Sintel »".takeIf { it in Start.texts(activity.window.decorView) } }
        val film = DemoStreams.playbackTitle("film:review-sintel")!!
        val (status, body) = remote("/v1/play", JSONObject().put("id", film.id), token)
        assertEquals(200 to film.name, status to body.getString("name"))
        // Play returns the title's name and starts PlaybackActivity with the title as JSON in its
        // title extra.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, started.component?.className)
        assertEquals(film.id, JSONObject(started.getStringExtra("title")!!).getString("id"))
    }

    @Test
    fun remoteIsSentBackWithoutACatalogue() {
        if (!RemoteHub.isCurrent(activity)) RemoteHub.onActivityResumed(activity)
        val token = pair()
        // With no catalogue loaded, an authorised search answers 409 and playing a known demo id
        // answers 404.
        assertEquals(409, remote("/v1/search", bearer = token).first)
        assertEquals(404, remote("/v1/play", JSONObject().put("id", "film:review-sintel"), token).first)
    }

    private fun installedAs(versionCode: Int) {
        System.setProperty("obsaren.redirect", "127.0.0.1:${server.address.port}")
        val apk = "stubs/data/update/release.apk"
        // Robolectric's parser reads the archive but not its v1 signature (native jar code): the JDK reads the signer.
        val signer = JarFile(apk, true).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            // A JAR entry's code signers are only available once its stream has been read to the
            // end, so the bytes are read and thrown away.
            jar.getInputStream(entry).use { it.readBytes() }
            Signature(entry.codeSigners.single().signerCertPath.certificates[0].encoded)
        }
        val pm = activity.packageManager
        @Suppress("DEPRECATION")
        shadowOf(pm).setPackageArchiveInfo(File(UpdateFiles.folder(activity), "download.part").path,
            pm.getPackageArchiveInfo(apk, 0)!!.apply { signatures = arrayOf(signer) })
        @Suppress("DEPRECATION")
        shadowOf(pm).getInternalMutablePackageInfo(activity.packageName).apply {
            this.versionCode = versionCode; signatures = arrayOf(signer)
        }
    }

    /**
     * Resets toasts, opens Mises à jour, and waits for either a newly shown dialog or a toast
     * other than the "Recherche" progress one. A toast ends the check at once. Otherwise the 1.1.0
     * offer is accepted and the next such toast is returned.
     */
    private fun update(): String {
        ShadowToast.reset()
        val first = menu("Mises à jour")
        val offer = waitFor {
            // Identity comparison keeps the Mises à jour dialog itself from being mistaken for the
            // offer.
            ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== first && it.isShowing }
                ?: ShadowToast.getTextOfLatestToast()?.takeIf { !it.startsWith("Recherche") }
        }
        if (offer is String) return offer
        assertEquals("Version 1.1.0 disponible", shadowOf(offer as AlertDialog).title)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { !it.startsWith("Recherche") } }
    }

    @Test
    fun updateIsFoundDownloadedAndChecked() {
        installedAs(1)
        assertEquals("Mise à jour téléchargée et vérifiée.", update())
        // A verified download leaves both the APK and the manifest's base file in place.
        assertTrue(UpdateFiles.apk(activity).exists() && UpdateFiles.manifest(activity).baseFile.exists())
    }

    @Test
    fun updateSaysWhenThereIsNoneOrTheFileDoesNotMatch() {
        installedAs(1)
        System.setProperty("standin.update.mismatch", "hash")
        assertEquals("Fichier de mise à jour altéré.", update())
        System.setProperty("standin.update.mismatch", "size")
        assertEquals("Taille du fichier incorrecte.", update())
        assertTrue(!UpdateFiles.apk(activity).exists() && UpdateFiles.folder(activity).list()!!.isEmpty())
        installedAs(2)
        assertEquals("Obsaren TV est à jour.", update())
    }
}
