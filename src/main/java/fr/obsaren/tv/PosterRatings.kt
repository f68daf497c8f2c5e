/*
 * Adds a star rating badge to poster images. artwork wraps an ImageView in a tagged FrameLayout,
 * and update adds, replaces or removes a badge in that wrapper. The wrapper tag is how update
 * recognises the host, so update leaves an image that was never wrapped by artwork unchanged.
 */
package fr.obsaren.tv

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale

/** Rating badge overlaid on poster artwork. */
internal object PosterRatings {
    /**
     * Accepts only finite ratings above 0 and up to 10; anything else yields null and therefore no
     * badge. The French locale gives a comma decimal, so 7.46 becomes "★ 7,5".
     */
    fun label(rating: Double): String? =
        rating.takeIf { it.isFinite() && it > 0.0 && it <= 10.0 }?.let {
            String.format(Locale.FRANCE, "★ %.1f", it)
        }

    fun artwork(image: ImageView, rating: Double): FrameLayout =
        FrameLayout(image.context).apply {
            tag = "rated-artwork"
            // The image must have no parent yet, since it is added here as a direct child.
            addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            update(image, rating)
        }

    fun update(image: ImageView, rating: Double) {
        val host = image.parent as? FrameLayout ?: return
        if (host.tag != "rated-artwork") return
        val label = label(rating)
        val old = host.findViewWithTag<TextView>("poster-rating")
        // Leaves the view tree untouched when the displayed text already matches, including when
        // there is no badge and no label.
        if (old?.text?.toString() == label) return
        old?.let { host.removeView(it) }
        // Removing first and then stopping on null clears the badge when a rating becomes invalid.
        label ?: return
        val badge = TextView(host.context).apply {
            tag = "poster-rating"
            text = label
            textSize = 12f
            setTextColor(0xFFFFDC91.toInt())
            includeFontPadding = false
            setPadding(dp(host, 8), dp(host, 5), dp(host, 8), dp(host, 5))
            // Keeps the text after the star, so "★ 8,0" is read as "Note 8,0 sur 10".
            contentDescription = "Note ${label.substringAfter(' ')} sur 10"
            background = GradientDrawable().apply {
                setColor(0xEC10191B.toInt())
                cornerRadius = dp(host, 9).toFloat()
            }
            isFocusable = false
            isClickable = false
        }
        // Pinned to the top end corner with 5 dp margins on the top and sides.
        host.addView(badge, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            setMargins(dp(host, 5), dp(host, 5), dp(host, 5), 0)
        })
    }

    private fun dp(host: FrameLayout, value: Int) =
        (value * host.resources.displayMetrics.density).toInt()
}
