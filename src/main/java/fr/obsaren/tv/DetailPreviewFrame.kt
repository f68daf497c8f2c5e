/*
 * Frame that draws a white 3dp outline with rounded 4dp corners while it or a descendant holds
 * focus, and no background otherwise. It repaints on every focus change in its window while
 * attached.
 */
package fr.obsaren.tv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class DetailPreviewFrame(
    private val activity: MainActivity
) : FrameLayout(activity) {
    private val focusChanges = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
        paintFocus()
    }

    private fun paintFocus() {
        background = if (hasFocus()) {
            GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(activity.dp(3), Color.WHITE)
                cornerRadius = activity.dp(4).toFloat()
            }
        } else null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(focusChanges)
        // Paints once on attach, since focus may already be set before the listener starts
        // reporting changes.
        paintFocus()
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(focusChanges)
        super.onDetachedFromWindow()
    }

}
