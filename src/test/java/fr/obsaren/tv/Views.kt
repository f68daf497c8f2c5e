package fr.obsaren.tv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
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
