package fr.obsaren.tv

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View

/** The focus look of a TV control: its own background, ringed in white while focused. */
object TvFocus {
    /** [radius] is in dp; without it the ring follows the base's corner radius. */
    fun surface(view: View, base: Drawable, focused: Boolean, radius: Float? = null): Drawable {
        if (!focused) return base
        val density = view.resources.displayMetrics.density
        val ring = GradientDrawable().apply {
            cornerRadius = radius?.let { it * density } ?: (base as? GradientDrawable)?.cornerRadius ?: 0f
            setColor(0); setStroke((3 * density).toInt().coerceAtLeast(2), 0xFFFFFFFF.toInt())
        }
        return LayerDrawable(arrayOf(base, ring))
    }
}
