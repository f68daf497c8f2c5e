/*
 * Tests MainActivity's main screen on a 1280×720 dp display: each route's page, remote-control
 * focus moves, the order of Ma liste, discovery sorting, retry after a failed page, focus kept
 * across routes, category shortcuts and TMDB artwork. A ProviderStandIn server starts with each
 * instance, and a provider on it is saved through a Store on the test application. Tests launch
 * the activity with start() and reach a route with open(), which waits until the placeholder is
 * gone and loading has finished. Some tests call BrowsePlan, CategoryMenus or
 * Store.putShortcutConfig directly, without the UI.
 */
package fr.obsaren.tv

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import fr.obsaren.tv.stubs.HttpsStandIn
import fr.obsaren.tv.stubs.ProviderStandIn
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class MainScreenTest {
    private val server = ProviderStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app).apply { saveProvider(Provider("p", "Stand-in", "http://127.0.0.1:${server.address.port}", "demo", "demo")) }

    @After
    fun stop() { closeAll(); server.stop(0) }

    /** Starts MainActivity on the stand-in and opens [route], waiting until its page replaced the placeholder. */
    private fun open(main: MainActivity, route: String): View {
        val root = main.window.decorView
        assertTrue(until(root) { root.findViewWithTag<View>("route-$route") != null })
        root.findViewWithTag<View>("route-$route").performClick()
        // The placeholder must be there right after the click; the next wait then requires it to
        // be gone and navigationLoading to be false.
        assertNotNull(root.findViewWithTag<View>("tab-placeholder"))
        assertTrue(route, until(root) { root.findViewWithTag<View>("tab-placeholder") == null && !main.navigationLoading })
        return root
    }

    private fun start() = launch(MainActivity::class.java).get()

    @Test
    fun eachRouteShowsItsPageAndTheRemoteMovesBetweenRowsAndRoutes() {
        val main = start()
        // Each route is mapped to one text its page must show; the films and kids pages hold no
        // titles here, so they show the empty-section message.
        val pages = mapOf("pour-vous" to "Vos prochaines découvertes", "films" to "Aucun titre dans cette rubrique.",
            "kids" to "Aucun titre dans cette rubrique.", "direct" to "Info Continu",
            "ma-liste" to "Ajoutez des titres à Ma liste depuis leur fiche.", "series" to "Toutes les séries")
        val root = main.window.decorView
        for ((route, shown) in pages) {
            assertTrue(route, shown in Start.texts(open(main, route)))
            // The tile's brand logo (logo_live) is drawn beside its label.
            if (route == "direct") assertNotNull((views(root).first { it is TextView && it.text == "Toutes les chaînes" } as TextView).compoundDrawables[0])
        }
        assertNotNull(root.findViewWithTag<View>("remote-hero"))
        // A rating is shown after a star with a comma as decimal mark, for example 7,8.
        assertEquals("★ 7,8", root.findViewWithTag<View>("title-serie:2001").findViewWithTag<TextView>("poster-rating").text)
        // Makes the focused view Robolectric's current focus before dispatching, so the activity
        // handles the key from there, and returns the tag of the view focused afterwards.
        fun key(code: Int): Any? {
            shadowOf(main).setCurrentFocus(root.findFocus())
            main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            return root.findFocus()?.tag
        }
        root.findViewWithTag<View>("hero-watch").requestFocus()
        val down = key(KeyEvent.KEYCODE_DPAD_DOWN)
        // From the hero's watch button, down must land on a title card.
        assertTrue("$down", down.toString().startsWith("title-"))
        key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_DPAD_UP)
        // After two up presses, a third reaches the route bar on pour-vous, and right then moves
        // to films.
        assertEquals("route-pour-vous", key(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("route-films", key(KeyEvent.KEYCODE_DPAD_RIGHT))
    }

    @Test
    fun maListeListsFavoritesLatestFirstUnderTheirResumePointAndFavoriteChannels() {
        store.saveProgress(Progress("serie:2002", "3101", 60_000, 2_400_000, "Premier appel", "mkv"), 0)
        store.setFavorite(Title("serie:2002", "2002", "serie", "Brigade Nord", "11", "Policier"), true)
        // The 5 ms sleep gives the two favourites different added-at times, with Le Phare later.
        Thread.sleep(5)
        store.setFavorite(Title("serie:2001", "2001", "serie", "Le Phare", "10", "Séries"), true)
        store.setFavorite(Title("live:104", "104", "live", "Info Continu", "30", "Info"), true)
        val shown = Start.texts(open(start(), "ma-liste"))
        // Expected order: the continue-watching shelf with Brigade Nord (it has progress), then
        // the channel shelf with Info Continu, then the favourites newest first: Le Phare, then
        // Brigade Nord.
        assertEquals(listOf("Continuer à regarder", "Brigade Nord", "Chaînes", "Info Continu", "Le Phare", "Brigade Nord"),
            shown.filter { it in setOf("Continuer à regarder", "Brigade Nord", "Le Phare", "Chaînes", "Info Continu") })
    }

    @Test
    fun discoveryPutsOtherCopiesOfAWatchedWorkAfterUnseenTitles() {
        // The expired account keeps the cached catalogue, where each 4K copy shares its work with a watched film.
        store.saveProvider(Provider("old", "Ancien", "http://127.0.0.1:${server.address.port}", "ancien", "ancien")); store.selectProvider("old")
        // Films A–F (ids 0–5) are added at 1, and each has a 4K copy (ids 40–45) rated 8.0 and
        // added at 100+i; Delta is rated 6.0 and added at 50. Films 0–5 are all given progress
        // below.
        val titles = ('A'..'F').map { "Film $it" }.flatMapIndexed { i, name -> listOf(
            Title("film:$i", "$i", "film", name, "1", "Films", year = "2001", added = 1),
            Title("film:4$i", "4$i", "film", "$name 4K", "1", "Films", year = "2001", rating = 8.0, added = 100L + i)) } +
            Title("film:9", "9", "film", "Delta", "1", "Films", year = "2001", rating = 6.0, added = 50)
        // The catalogue file of provider "old" is written by hand in the JSON shape the app reads,
        // with an empty category list.
        File(app.filesDir, "catalog-old.json").writeText("{\"updated\":1,\"titles\":[${titles.joinToString(",") { it.json().toString() }}],\"categories\":[]}")
        (0..5).forEach { store.saveProgress(Progress("film:$it", "", 1_000, 100_000, "", "mp4"), 0) }
        val root = open(start(), "films")
        // Delta comes first even though the 4K copies are newer and better rated, because each of
        // them is a copy of a watched work.
        assertEquals("title-film:9", views(root).first { (it.tag as? String)?.startsWith("title-") == true }.tag)
    }

    @Test
    fun filmsGetATileForCategoriesOfTheYear() {
        val tiles = CategoryMenus.tiles(listOf(Category("7", "Sorties 2026", "film")), "films", "2026")
        // A film category whose name contains the year gets a year tile labelled "Films" plus the
        // year.
        assertEquals("Films 2026", tiles.single { it.key == "year" }.label)
    }

    @Test
    fun favoriteShelvesOfOneCategoryInTwoRoutesKeepTheirOwnTitles() {
        val titles = listOf(Title("film:1", "1", "film", "Lune", "5", "Animation"), Title("serie:2", "2", "serie", "Soleil", "5", "Kids"))
        val tiles = listOf(CategoryTile("a", "Films", "5", "films"), CategoryTile("b", "Kids", "5", "kids"))
        val plan = BrowsePlan.create("films:", titles, titles, "Films", tiles, emptySet(), emptySet(), "recent")
        // Both tiles point at category 5. Leaving out the first shelf, the films shelf holds only
        // film:1 and the kids shelf only serie:2, not both titles each.
        assertEquals(listOf(listOf("film:1"), listOf("serie:2")), plan.shelves.drop(1).map { shelf -> shelf.titles.map(Title::id) })
    }

    @Test
    fun aFailedPageOffersARetryThatBuildsIt() {
        // Text that is not JSON under the favourite added-at key of the current profile makes the
        // series page fail to build.
        store.prefs.edit().putString("data:p:${store.profile().id}:favoriteAddedAt", "pas du JSON").commit()
        val main = start()
        val root = open(main, "series")
        assertTrue(Start.texts(root).toString(), "La rubrique n’a pas pu être chargée." in Start.texts(root))
        // Once the bad value is removed, Réessayer must build the page.
        store.prefs.edit().remove("data:p:${store.profile().id}:favoriteAddedAt").commit()
        click(root, "Réessayer")
        assertTrue(until(root) { root.findViewWithTag<View>("title-serie:2001") != null })
    }

    @Test
    fun focusedTitleIsKeptAcrossReturnsToItsRoute() {
        val main = start()
        var root = open(main, "series")
        root.findViewWithTag<View>("title-serie:2002").requestFocus()
        open(main, "direct")
        root = open(main, "series")
        // The focus on serie:2002 must come back after leaving for direct and returning.
        assertTrue(until(root) { root.findFocus()?.tag == "title-serie:2002" })
    }

    @Test
    fun editedCategoryShortcutIsSavedAndShownAtTheNextStart() {
        var root = open(start(), "series")
        click(root, "Modifier les raccourcis")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Clicks the list's second entry, then saves; the stored config holds a single item
        // labelled Policier.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Policier", Store.array(store.shortcutConfig("series", "p")!!.getJSONArray("items")).single().getString("label"))
        root = open(start(), "series")
        click(root, "Policier")
        // After a fresh launch, the saved shortcut is shown and clicking it opens that category,
        // after which "Policier" appears three times on screen.
        assertTrue(Start.texts(root).toString(), until(root) { Start.texts(root).count { it == "Policier" } == 3 })
    }

    @Test
    fun shortcutConfigRefusesBadLabelsRoutesAndDuplicates() {
        fun item(label: String, category: String = "serie:10", route: String = "series") =
            JSONObject().put("label", label).put("category", category).put("route", route)
        // Each list must be refused: a control character in the label, a 61-character label, a
        // blank label, a film category and route inside the series config, and two items naming
        // the same categories in a different order.
        val refused = listOf(
            listOf(item("Po\u0007licier")), listOf(item("x".repeat(61))), listOf(item(" ")),
            listOf(item("Films", "film:1", "films")), listOf(item("A", "serie:10,serie:11"), item("B", "serie:11,serie:10")),
        )
        for (items in refused) {
            val config = JSONObject().put("mode", "custom").put("items", JSONArray(items))
            assertTrue(items.toString(), runCatching { store.putShortcutConfig("series", config, "p") }.isFailure)
        }
        // Since every attempt failed, nothing was saved for series.
        assertEquals(null, store.shortcutConfig("series", "p"))
    }

    @Test
    fun tmdbStandInGivesLandscapeArtworkAndFrenchSynopsis() {
        val https = HttpsStandIn.start()
        // A second HTTPS server takes the redirect for this test only; the finally block clears
        // the property and stops the server.
        System.setProperty("obsaren.redirect", "127.0.0.1:${https.address.port}")
        try {
            // A TMDB token saved in preferences, so the app asks the HTTPS server for artwork and
            // synopses.
            store.prefs.edit().putString("tmdbToken", "jeton").commit()
            store.saveProvider(Provider("p", "Playlist", "http://provider.test:${server.address.port}/get.php?username=demo&password=demo", "", "", "m3u"))
            val main = start()
            val root = open(main, "films")
            val french = setOf("Un lapin géant se venge de trois rongeurs.", "Des scientifiques contre des robots.")
            val hero = root.findViewWithTag<View>("remote-hero")
            // Only these two films have a French synopsis on TMDB; the hero is moved on until it shows one.
            assertTrue(until(root) { Start.texts(hero).any { it in french } ||
                Start.texts(hero)[1] !in setOf("Big Buck Bunny", "Tears of Steel") && !hero.findViewWithTag<View>("hero-next").performClick() })
            // The landscape artwork cache must hold a cover path for one of the two films, with
            // the slash written as \/ the way org.json escapes it.
            assertTrue(File(app.filesDir, "landscape-artwork.json").readText().contains(Regex("cover\":\"\\\\/(bbb|tos)Fr.jpg")))
        } finally {
            System.clearProperty("obsaren.redirect")
            https.stop(0)
        }
    }
}
