/*
 * Checks that a fresh launch shows the source screen, with the Xtream account choice and the
 * demonstration mode.
 */
package fr.obsaren.tv

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun close() = closeAll()

    @Test
    fun newUserSeesTheSourceScreen() {
        val activity = launch(MainActivity::class.java).get()
        // Idling the main looper lets work posted by the activity build the screen before its
        // texts are read.
        ShadowLooper.idleMainLooper()
        val shown = Start.texts(activity.window.decorView)
        assertTrue(shown.toString(), "Ajouter un compte Xtream" in shown && "Mode démonstration" in shown)
    }
}
