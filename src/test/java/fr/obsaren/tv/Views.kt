package fr.obsaren.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The tests' view helpers: every view of a tree, a click by label, and a bounded wait that keeps the looper and draws going. */
fun views(v: View): Sequence<View> =
    sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

fun click(root: View, label: String) = views(root).first { it is TextView && it.text.toString() == label }.performClick()

fun until(root: View, what: () -> Boolean): Boolean {
    repeat(200) {
        if (what()) return true
        root.viewTreeObserver.dispatchOnDraw()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(50)
    }
    return what()
}

private val opened = mutableListOf<ActivityController<out Activity>>()

/** Starts [type] as the system does; [closeAll] ends it before the test ends. */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(type, intent).setup().also { opened += it }

/**
 * Leaves every activity [launch] started, so that each releases its players within its own test: a player left running
 * into the next test unregisters its receiver from that test's fresh instrumentation, its playback thread dies, and
 * a later release() then waits on Robolectric's stopped clock for ever.
 */
fun closeAll() {
    opened.asReversed().forEach { it.pause().stop().destroy() }
    opened.clear()
}
