/*
 * Runs restorePosition once, after the next layout of renderedRoot. It does so only if the
 * activity is not destroyed and its screen still equals the revision captured at creation.
 */
package fr.obsaren.tv

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class RenderPreparedLayoutListener(
    private val renderedRoot: LinearLayout,
    private val activity: MainActivity,
    private val revision: Int,
    private val restorePosition: () -> Unit
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        renderedRoot.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (!activity.isDestroyed && revision == activity.screen) {
            restorePosition()
        }
    }

}
