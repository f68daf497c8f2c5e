/*
 * Adds a rounded loading card (spinner, heading, detail line) to the given parent as soon as it is
 * built, and keeps it hidden until show is called. show writes a heading from the resume position
 * and flags, then starts a once-per-second tick on the main looper that rewrites the detail line
 * with the elapsed time. hide stops that loop. The start time is kept across repeated show calls
 * while the card stays visible, so the count is not reset by retries or buffering.
 */
package fr.obsaren.tv

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import java.util.Locale

/**
 * Loading indicator shown over replay playback.
 */
class ReplayLoadingOverlay(parent: FrameLayout) {
    private val context = parent.context
    private val handler = Handler(Looper.getMainLooper())
    private val heading = TextView(context).apply {
        tag = "replay-loading-heading"
        textSize = 21f
        setTextColor(0xFFFFFFFF.toInt())
        gravity = Gravity.CENTER
        setPadding(0, dp(14), 0, dp(6))
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val detail = TextView(context).apply {
        tag = "replay-loading-detail"
        textSize = 13f
        setTextColor(0xFFC7D0D0.toInt())
        gravity = Gravity.CENTER
    }
    private val panel = LinearLayout(context).apply {
        tag = "replay-loading"
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
        isFocusable = false
        setPadding(dp(32), dp(24), dp(32), dp(24))
        background = GradientDrawable().apply {
            setColor(0xEE10191D.toInt())
            cornerRadius = dp(18).toFloat()
        }
        addView(ProgressBar(context).apply {
            tag = "replay-loading-spinner"
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xFFEFA879.toInt())
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(42), dp(42)))
        addView(heading)
        addView(detail)
    }
    /**
     * Elapsed-realtime start of the current visible period, set only when the card goes from
     * hidden to shown.
     */
    private var began = 0L
    private var retrying = false
    private val tick = object : Runnable {
        override fun run() {
            // Returning without reposting is what ends the loop once the card is hidden.
            if (panel.visibility != View.VISIBLE) return
            val seconds = (SystemClock.elapsedRealtime() - began) / 1_000L
            val status = when {
                retrying -> "Nouvel essai de lecture"
                seconds >= 10L -> "Le chargement prend plus de temps"
                else -> "Chargement en cours"
            }
            // After twelve seconds without a retry this reads "Le chargement prend plus de temps ·
            // 12 s". During the first second it shows only the status with an ellipsis.
            detail.text = if (seconds > 0L) "$status · ${seconds} s" else "$status…"
            handler.postDelayed(this, 1_000L)
        }
    }

    init {
        // Caps the card at 420dp, and narrower screens leave room for the 24dp margin on each
        // side.
        val width = dp(420).coerceAtMost(context.resources.displayMetrics.widthPixels - dp(48))
        parent.addView(panel, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).also {
            it.leftMargin = dp(24)
            it.rightMargin = dp(24)
        })
    }

    fun show(positionMs: Long, retry: Boolean = false, buffering: Boolean = false) {
        if (panel.visibility != View.VISIBLE) began = SystemClock.elapsedRealtime()
        retrying = retry
        val seconds = positionMs.coerceAtLeast(0L) / 1_000L
        // A negative position is clamped to zero. For example, 3725 s formats as "1:02:05" and 65
        // s as "1:05".
        val formatted = if (seconds >= 3_600L) {
            String.format(Locale.FRANCE, "%d:%02d:%02d", seconds / 3_600L, seconds / 60L % 60L, seconds % 60L)
        } else {
            String.format(Locale.FRANCE, "%d:%02d", seconds / 60L, seconds % 60L)
        }
        // Buffering takes priority over the position, and a zero position means a fresh start.
        heading.text = if (buffering) "Reprise de la lecture…" else if (positionMs > 0L) "Reprise à $formatted…" else "Chargement du replay…"
        panel.visibility = View.VISIBLE
        // Removing any pending tick before running it keeps a single loop alive when show is
        // called repeatedly.
        handler.removeCallbacks(tick)
        tick.run()
    }

    fun hide() {
        panel.visibility = View.GONE
        handler.removeCallbacks(tick)
    }

    /**
     * Converts to pixels and truncates toward zero.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
