/*
 * Drives MainActivity under Robolectric against a ProviderStandIn HTTP server on a free local
 * port. The tests add Xtream accounts and M3U playlists through the app's dialogs, then check the
 * visible texts, the providers Store(app) reads back and the per-source catalogue file. JUnit
 * builds a new SourcesTest for each test, so every test gets its own server. Screen checks poll
 * through until(), which gives false after its bound instead of waiting for ever.
 */
package fr.obsaren.tv

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import fr.obsaren.tv.stubs.ProviderStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    /**
     * Port 0 lets the system pick a free port; url and playlist use the port actually bound.
     */
    private val server = ProviderStandIn.start()
    private val url = "http://127.0.0.1:${server.address.port}"
    private val playlist = "http://provider.test:${server.address.port}/get.php?username=demo&password=demo"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Activities close first so they release their players within this test (see closeAll);
     * stop(0) then shuts the server without waiting.
     */
    @After
    fun stop() { closeAll(); server.stop(0) }

    private fun start() = launch(MainActivity::class.java).get()

    private fun shows(main: MainActivity, text: String) = until(main.window.decorView) { text in Start.texts(main.window.decorView) }

    /**
     * Clicks the labelled button, takes the dialog it opened and fills its EditTexts in tree
     * order; zip stops at the shorter list, so no values fill nothing and two values fill only the
     * first two fields.
     */
    private fun form(main: MainActivity, label: String, vararg values: String): Pair<View, List<EditText>> {
        click(main.window.decorView, label)
        val root = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        val fields = views(root).filterIsInstance<EditText>().toList()
        fields.zip(values).forEach { (field, value) -> field.setText(value) }
        return root to fields
    }

    @Test
    fun xtreamSourceSubmittedWithEnterIsSavedShownAndShownFromItsCacheAtTheNextStart() {
        val main = start()
        val (_, fields) = form(main, "Ajouter un compte Xtream", "Stand-in", url, "demo", "demo")
        // Enter on the last field, the password, submits the form; only the key-down event is
        // sent.
        fields.last().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertTrue(shows(main, "Séries"))
        click(main.window.decorView, "Séries")
        assertTrue(Start.texts(main.window.decorView).toString(), shows(main, "Le Phare"))
        assertEquals("Stand-in", Store(app).provider()?.name)
        // With the server stopped, the next activity cannot refresh: its live channel must come
        // from the saved catalogue, and a not-refreshed toast is expected.
        server.stop(0)
        val next = start()
        click(next.window.decorView, "Direct")
        assertTrue(shows(next, "Info Continu"))
        assertTrue(until(next.window.decorView) { ShadowToast.getTextOfLatestToast()?.startsWith("Catalogue non actualisé") == true })
    }

    @Test
    fun blankOrWrongXtreamFieldsGiveTheCodesOwnMessages() {
        val main = start()
        val cases = listOf(
            listOf("Stand-in", url, "demo", "") to "Renseignez le nom, l’identifiant et le mot de passe.",
            listOf("Stand-in", "$url/?x=1", "demo", "demo") to "Utilisez l’adresse du serveur, sans identifiants ni paramètres.",
            listOf("Stand-in", url, "demo", "faux") to "Compte refusé ou abonnement inactif.",
        )
        // One dialog serves every case: each rewrites the four fields and submits, and the message
        // must appear inside that dialog, so it stays open after an error.
        val (dialog, fields) = form(main, "Ajouter un compte Xtream")
        for ((values, message) in cases) {
            fields.zip(values).forEach { (field, value) -> field.setText(value) }
            click(dialog, "Valider")
            assertTrue(message, until(dialog) { message in Start.texts(dialog) })
        }
        assertTrue(Store(app).providers().isEmpty())
    }

    @Test
    fun m3uPlaylistSourceShowsItsFilms() {
        val main = start()
        val (dialog, _) = form(main, "Ajouter une playlist M3U", "Playlist", playlist)
        click(dialog, "Valider")
        assertTrue(Start.texts(main.window.decorView).toString(), shows(main, "Big Buck Bunny"))
    }

    @Test
    fun switchingToASourceOpensItAndRemovingItDeletesItsCache() {
        val store = Store(app)
        // Both sources exist before the activity starts; the sixth argument marks B as a playlist.
        store.saveProvider(Provider("a", "Compte A", url, "demo", "demo"))
        store.saveProvider(Provider("b", "Playlist B", playlist, "", "", "m3u"))
        val main = start()
        val root = main.window.decorView
        assertTrue(shows(main, "Séries"))
        click(root, "Menu")
        // getShownDialogs keeps earlier dialogs, so the last one is the menu just opened; its
        // first item is clicked.
        ShadowAlertDialog.getShownDialogs().filterIsInstance<AlertDialog>().last().listView.performItemClick(null, 0, 0)
        click(root, "Playlist B")
        assertTrue(shows(main, "Big Buck Bunny"))
        assertEquals("b", store.provider()?.id)
        // Opening B writes catalog-<id>.json in filesDir, which must vanish once B is removed.
        val cache = File(app.filesDir, "catalog-b.json")
        assertTrue(cache.exists())
        click(root, "Menu")
        ShadowAlertDialog.getShownDialogs().filterIsInstance<AlertDialog>().last().listView.performItemClick(null, 0, 0)
        views(root).filter { it is TextView && it.text == "Supprimer" }.last().performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted to the main looper so the deletion is done before the file and
        // store are checked.
        ShadowLooper.idleMainLooper()
        assertFalse(cache.exists())
        assertEquals(listOf("a"), store.providers().map { it.id })
        assertTrue(shows(main, "Séries"))
    }

    @Test
    fun demoModeShowsTheDemoFilms() {
        val main = start()
        click(main.window.decorView, "Mode démonstration")
        assertTrue(shows(main, DemoStreams.films.first().name))
    }
}
