/*
 * Builds a full-screen status card for playback, either a reconnecting state with a spinner or a
 * failure state, with a row of clickable text actions under the heading and message. The
 * constructor does all layout in one pass. Each action is appended to a shared list in creation
 * order, and that list then drives the D-pad focus chain, the spacing between buttons and which
 * button focusAction targets. Button backgrounds are repainted from a focus listener through
 * paintAction, so the colours follow focus changes.
 */
package fr.obsaren.tv

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Full-screen card shown while playback reconnects or after it has failed. */
internal class PlaybackStatusView(context: Context,
                                  val recovering: Boolean,
                                  channel: String,
                                  heading: String,
                                  message: String,
                                  retry: (() -> Unit)?,
                                  leaveLabel: String,
                                  leave: () -> Unit,
                                  diagnostics: (() -> Unit)? = null) : FrameLayout(context) {
    /**
     * Actions in the order they were added (retry, leave, diagnostics). The leave action is always
     * added, so the list is never empty once init ends.
     */
    private val actions = mutableListOf<TextView>()

    init {
        tag = if (recovering) "playback-reconnecting" else "playback-error"
        // Treat any stray pixel as being on this card, never on the player.
        isClickable = true
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
            0xFF182629.toInt(), 0xFF0C1011.toInt(), 0xFF0C1011.toInt()))

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(36), dp(28), dp(36), dp(28))
            background = GradientDrawable().apply {
                setColor(0xFF172124.toInt())
                cornerRadius = dp(20).toFloat()
                setStroke(dp(1), 0xFF334144.toInt())
            }
        }
        // Card width is 620 dp, capped at screen width minus 80 dp so it keeps a margin on narrow
        // screens. At density 1 on a 600 px wide screen, that is min(620, 520) = 520 px.
        addView(card, LayoutParams(
            dp(620).coerceAtMost(resources.displayMetrics.widthPixels - dp(80)),
            LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        card.addView(label(context, "OBSAREN", 11f, 0xFFEFA879.toInt()).apply { letterSpacing = 0.22f })
        if (channel.isNotBlank()) {
            card.addView(label(context, channel, 16f, 0xFFC7D0D0.toInt()).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(18), 0, dp(8))
            })
        }
        card.addView(label(context, heading, 29f, 0xFFFFF4DF.toInt()).apply {
            tag = "playback-status-heading"
            typeface = Typeface.create("serif", Typeface.NORMAL)
            // Announce the heading when it changes.
            accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
            // Without a channel line, the heading takes over the 18 dp top gap that the channel
            // label would otherwise provide.
            setPadding(0, if (channel.isBlank()) dp(18) else 0, 0, dp(12))
        })
        card.addView(label(context, message, 16f, 0xFFBDC9CB.toInt()).apply {
            tag = "playback-status-message"
            setLineSpacing(dp(3).toFloat(), 1f)
        })

        // Only the reconnecting state shows the spinner row; the failure state goes straight from
        // the message to the actions.
        if (recovering) {
            card.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(20), 0, 0)
                addView(ProgressBar(context).apply {
                    isIndeterminate = true
                    indeterminateTintList = ColorStateList.valueOf(0xFFEFA879.toInt())
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(dp(22), dp(22)))
                addView(label(context, "Reconnexion en cours…", 13f, 0xFFC7D0D0.toInt()),
                    LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                        .apply { leftMargin = dp(12) })
            })
        }

        val actionRow = LinearLayout(context).apply {
            setPadding(0, dp(26), 0, 0); clipChildren = false
        }
        card.addView(actionRow)
        // When retry exists it is the only primary action.
        retry?.let { addAction(actionRow, context, "Réessayer", "playback-retry", true, it) }
        // Leave becomes primary only when there is no retry, so exactly one of the first two
        // buttons is primary. Diagnostics is never primary.
        addAction(actionRow, context, leaveLabel, "playback-leave", retry == null, leave)
        diagnostics?.let {
            addAction(actionRow, context, "Détails techniques", "playback-diagnostics", false, it)
        }
        // Chain focus between neighbouring actions, clamped at both ends of the row.
        actions.forEachIndexed { index, view ->
            view.nextFocusLeftId = actions[(index - 1).coerceAtLeast(0)].id
            // Up mirrors left and down mirrors right. With three actions, the first button's left
            // and up point to itself, and the last button's right and down point to itself.
            view.nextFocusUpId = view.nextFocusLeftId
            view.nextFocusRightId = actions[(index + 1).coerceAtMost(actions.lastIndex)].id
            view.nextFocusDownId = view.nextFocusRightId
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero. At density 1.5, dp(22) gives 33.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(context: Context, text: String, sp: Float, color: Int) =
        TextView(context).apply { this.text = text; textSize = sp; setTextColor(color); includeFontPadding = false }

    private fun addAction(row: LinearLayout, context: Context, text: String, tag: String,
                          primary: Boolean, onClick: () -> Unit) {
        // Primary buttons get the dark text colour because they sit on the filled accent
        // background set in paintAction. Other buttons use the light text colour.
        val button = label(context, text, 15f, if (primary) 0xFF0C1011.toInt() else 0xFFFFF4DF.toInt()).apply {
            id = View.generateViewId()
            this.tag = tag
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            setPadding(dp(22), 0, dp(22), 0)
            // Repaints on every focus gain or loss, because the background depends on hasFocus()
            // at paint time.
            setOnFocusChangeListener { _, _ -> paintAction(this, primary) }
            paintAction(this, primary)
            setOnClickListener { onClick() }
        }
        row.addView(button, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(52)).apply {
            // The margin is checked before the button is appended to actions, so only the second
            // and later buttons get the 14 dp gap.
            if (actions.isNotEmpty()) leftMargin = dp(14)
        })
        actions += button
    }

    private fun paintAction(button: TextView, primary: Boolean) {
        button.background = TvFocus.surface(button, GradientDrawable().apply {
            // A primary button keeps one fill whether or not it has focus. Secondary buttons
            // switch between two fills depending on focus, and focus state is also passed to
            // TvFocus.surface.
            setColor(if (primary) 0xFFEFA879.toInt() else if (button.hasFocus()) 0xFF263032.toInt() else 0xFF233034.toInt())
            cornerRadius = dp(12).toFloat()
        }, button.hasFocus())
    }

    /** Moves focus to the first action of the row. */
    fun focusAction() {
        // Cannot fail for an empty list, because init always adds the leave action.
        actions.first().requestFocus()
    }
}
