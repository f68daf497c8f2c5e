/*
 * Draws a drawable moving from one rectangle to another as fraction goes from 0 to 1, redrawing
 * each time fraction is set. When a destination drawable is given, both are drawn in the same
 * interpolated rectangle: the source fades out while the destination fades in and is always fitted
 * inside.
 */
package fr.obsaren.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import kotlin.math.max
import kotlin.math.min

/** A drawable layer animated between two rectangles, optionally cross-fading into a destination drawable. */
internal class PosterFlight(context: Context,
                            drawable: Drawable,
                            private val from: RectF,
                            private val to: RectF,
                            private val fitInside: Boolean = false,
                            destination: Drawable? = null) : View(context) {

    /**
     * Uses a mutated copy so the alpha changes made in drawFlight stay off the caller's drawable.
     * It falls back to the original when no constant state is available.
     */
    private val art = (drawable.constantState?.newDrawable(resources)?.mutate() ?: drawable)
    private val destinationArt = destination?.let {
        (it.constantState?.newDrawable(resources)?.mutate() ?: it)
    }

    var fraction = 0f
        set(value) {
            field = value
            // Setting fraction is enough to animate, since the view redraws itself.
            invalidate()
        }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
    }

    override fun onDraw(canvas: Canvas) {
        // Each edge is interpolated linearly. With from.left 0, to.left 100 and fraction 0.25, the
        // left edge is at 25.
        val rect = RectF(
            from.left + (to.left - from.left) * fraction,
            from.top + (to.top - from.top) * fraction,
            from.right + (to.right - from.right) * fraction,
            from.bottom + (to.bottom - from.bottom) * fraction)
        // With no destination the source stays fully opaque. Otherwise, at fraction 0.25, the
        // source is drawn at alpha 191 and the destination at 63.
        drawFlight(rect, canvas, art, fitInside, if (destinationArt == null) 255 else ((1f - fraction) * 255).toInt())
        destinationArt?.let { drawFlight(rect, canvas, it, true, (fraction * 255).toInt()) }
    }

    private fun drawFlight(
        rect: RectF, canvas: Canvas, drawable: Drawable, fitInside: Boolean, alpha: Int) {
        // Drawables without an intrinsic size report -1. Clamping to 1 keeps the scale finite.
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        // Fit uses the smaller ratio to letterbox; fill uses the larger one and relies on clipRect
        // to crop. For a 100×100 drawable in a 200×300 rect, fit scales by 2 and fill scales by 3.
        val scale = if (fitInside) min(rect.width() / width, rect.height() / height)
        else max(rect.width() / width, rect.height() / height)
        canvas.save()
        canvas.clipRect(rect)
        canvas.translate(rect.centerX() - width * scale / 2f, rect.centerY() - height * scale / 2f)
        canvas.scale(scale, scale)
        drawable.alpha = alpha
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        // Restores full alpha, because the drawable keeps the value set on it between draws.
        drawable.alpha = 255
        canvas.restore()
    }
}
