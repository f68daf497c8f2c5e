/*
 * Builds an overlay card inside a host FrameLayout that shows one of three things: the programme
 * airing now with a progress bar, a list of current and upcoming programmes, or a list of stream
 * variants to pick from. The constructor adds the card and shows a loading status. Callers then
 * fill the rows container through showProgrammes or showQualities, call updateTime repeatedly in
 * CURRENT mode, and call dismiss to remove the card. Every fill clears rows first, and once layout
 * is done, focus moves to the first focusable row or to the close label.
 */
package fr.obsaren.tv

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

class LivePlaybackPanel(
    private val host: FrameLayout,
    val mode: Mode,
    channel: Title,
    close: () -> Unit,
) {
    /**
     * The mode sets the header text and the card's size and side. updateTime does nothing outside
     * CURRENT.
     */
    enum class Mode { CURRENT, GUIDE, QUALITY }

    private val context = host.context
    private val peach = 0xFFEFA879.toInt()
    private val muted = 0xFFBFC9C9.toInt()
    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // For example, GUIDE mode gives the tag live-panel-guide.
        tag = "live-panel-${mode.name.lowercase()}"
        setPadding(dp(18), dp(16), dp(18), dp(16))
        background = GradientDrawable().apply {
            setColor(0xF00C1417.toInt())
            cornerRadius = dp(16).toFloat()
            setStroke(dp(1), 0x80EFA879.toInt())
        }
    }
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = ScrollView(context).apply {
        addView(rows)
        isFillViewport = false
    }
    /**
     * programmes keeps the last list passed to showProgrammes, so updateTime can check again which
     * entry is live. current is the entry shown in CURRENT mode, or null when none is live.
     */
    private var programmes: List<LiveProgramme> = emptyList()
    private var current: LiveProgramme? = null
    /**
     * These two exist only while the CURRENT view is built. showProgrammes resets them to null, so
     * updateTime's safe calls skip views that were removed.
     */
    private var progress: ProgressBar? = null
    private var progressText: TextView? = null

    init {
        root.addView(
            label(
                when (mode) {
                    Mode.CURRENT -> "EN CE MOMENT"
                    Mode.GUIDE -> "PROGRAMMES"
                    Mode.QUALITY -> "QUALITÉ DU DIRECT"
                },
                11f,
                peach,
            ),
        )
        root.addView(label(channel.name, 21f).apply {
            setPadding(0, dp(6), 0, dp(12))
            maxLines = 2
        })
        // Height 0 with weight 1 lets the scroll view take whatever space is left between the
        // header and the close label.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(
            label("Retour · Fermer", 11f, muted).apply {
                tag = "live-panel-close"
                isFocusable = true
                setPadding(dp(8), dp(12), dp(8), dp(8))
                setOnClickListener { close() }
                setOnFocusChangeListener { _, focused -> setTextColor(if (focused) peach else muted) }
            },
        )

        val density = context.resources.displayMetrics.density
        val widthDp = (context.resources.displayMetrics.widthPixels / density).toInt()
        // The width is 43% of the screen width in dp, clamped to 280..390. For example, a 960dp
        // screen gives 412, which is capped to 390, and a 600dp screen gives 258, which is raised
        // to 280.
        val width = min(390, (widthDp * 0.43f).toInt()).coerceAtLeast(280)
        // CURRENT gives a 300dp-tall card at the top start. The other modes give a full-height
        // card at the top end.
        val params = FrameLayout.LayoutParams(
            dp(width),
            if (mode == Mode.CURRENT) dp(300) else FrameLayout.LayoutParams.MATCH_PARENT,
            (if (mode == Mode.CURRENT) Gravity.START else Gravity.END) or Gravity.TOP,
        ).apply { setMargins(dp(24), dp(24), dp(24), dp(24)) }
        host.addView(root, params)
        // Moves the card above the host's other children, so it draws on top of them.
        root.bringToFront()
        status("Chargement…")
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float, color: Int = Color.WHITE) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            includeFontPadding = false
        }

    /**
     * Posting waits until rows has been laid out. The attachment check skips the request if the
     * card was dismissed in the meantime. Labels added by status are not focusable, so the close
     * label gets focus instead.
     */
    private fun focusFirst() = rows.post {
        if (!root.isAttachedToWindow) return@post
        (rows.getChildAt(0)?.takeIf { it.isFocusable } ?: root.findViewWithTag<View>("live-panel-close"))
            ?.requestFocus()
    }

    private fun option(
        text: String,
        tagName: String,
        selected: Boolean = false,
        action: (() -> Unit)? = null,
    ) = label(text, 15f).apply {
        tag = tagName
        isFocusable = true
        isFocusableInTouchMode = true
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = surface(selected = selected, focused = false)
        setOnFocusChangeListener { _, focused -> background = surface(selected, focused) }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
        // On key down, this consumes DPAD up on the first option and DPAD left or right on any row,
        // so focus cannot leave the panel those ways. Down and other keys pass through.
        setOnKeyListener { _, key, event ->
            event.action == KeyEvent.ACTION_DOWN &&
                ((key == KeyEvent.KEYCODE_DPAD_UP && (0 until rows.indexOfChild(this)).none { rows.getChildAt(it).isFocusable }) ||
                    key == KeyEvent.KEYCODE_DPAD_LEFT ||
                    key == KeyEvent.KEYCODE_DPAD_RIGHT)
        }
        // Guide entries pass no action, so they can be focused but do nothing on click.
        if (action != null) setOnClickListener { action() }
    }

    /**
     * A focused option gets a lighter fill and a 2dp peach stroke. A selected but unfocused option
     * keeps a 1dp peach stroke, and any other option gets a dim 1dp stroke.
     */
    private fun surface(selected: Boolean, focused: Boolean) =
        GradientDrawable().apply {
            setColor(if (focused) 0xFF354044.toInt() else 0xB0232D30.toInt())
            cornerRadius = dp(10).toFloat()
            setStroke(dp(if (focused) 2 else 1), if (focused || selected) peach else 0x405B7378)
        }

    /**
     * Replaces all rows with a single label that cannot take focus.
     */
    fun status(message: String) {
        rows.removeAllViews()
        rows.addView(label(message, 15f, muted))
        focusFirst()
    }

    fun showProgrammes(entries: List<LiveProgramme>, now: Long = System.currentTimeMillis() / 1000) {
        programmes = entries
        rows.removeAllViews()
        progress = null
        progressText = null
        if (mode == Mode.CURRENT) {
            // The live entry is the first one with start <= now < end. If there is none, current
            // is cleared and the status message returns early; status handles focus itself.
            val item = entries.firstOrNull { it.start <= now && it.end > now }
                ?.also { current = it }
                ?: run {
                    current = null
                    status("Le fournisseur ne communique pas le programme en cours.")
                    return
                }
            rows.addView(label(item.title, 19f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
            rows.addView(label(item.timeRange(), 13f, peach).apply { setPadding(0, dp(8), 0, dp(8)) })
            if (item.description.isNotBlank()) {
                rows.addView(label(item.description, 14f, muted).apply {
                    maxLines = 5
                    ellipsize = TextUtils.TruncateAt.END
                })
            }
            progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progressTintList = ColorStateList.valueOf(peach)
                tag = "live-programme-progress"
                rows.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(8)).apply { topMargin = dp(12) })
            }
            progressText = label("", 12f, muted).also(rows::addView)
            // At this point current matches the live entry, so updateTime only fills in the bar
            // and the text.
            updateTime(now)
        } else {
            // Lists every entry that has not ended. Entries already started are marked EN CE
            // MOMENT, and later ones À SUIVRE.
            val upcoming = entries.filter { it.end > now }
            if (upcoming.isEmpty()) {
                status("Le fournisseur ne communique pas les prochaines émissions de cette chaîne.")
                return
            }
            upcoming.forEach { item ->
                val marker = if (item.start <= now) "EN CE MOMENT" else "À SUIVRE"
                rows.addView(
                    option(
                        "$marker · ${item.timeRange()}\n\n${item.title}" +
                            item.description.takeIf { it.isNotBlank() }?.let { "\n\n$it" }.orEmpty(),
                        "live-guide-entry",
                    ).apply {
                        maxLines = 8
                        ellipsize = TextUtils.TruncateAt.END
                    },
                )
            }
        }
        focusFirst()
    }

    fun updateTime(now: Long = System.currentTimeMillis() / 1000) {
        if (mode != Mode.CURRENT) return
        val active = programmes.firstOrNull { it.start <= now && it.end > now }
        // Data-class equality compares all fields. A change triggers a full rebuild, and that
        // rebuild calls back here with the same now, so it cannot loop.
        if (active != current) {
            showProgrammes(programmes, now)
            return
        }
        val item = current ?: return
        // For example, start 1000, end 4600 and now 1900 give 900 * 100 / 3600 = 25%.
        val percent = (((now - item.start) * 100) / (item.end - item.start)).toInt().coerceIn(0, 100)
        progress?.progress = percent
        // The remaining time rounds up to whole minutes. With the same numbers, (4600 - 1900 + 59)
        // / 60 = 45.
        val remaining = ((item.end - now + 59) / 60).coerceAtLeast(0)
        progressText?.text = "$percent % · $remaining min restantes"
    }

    /**
     * The variant whose sourceId equals the selected one's gets a check mark and the selected
     * stroke. Clicking a variant passes it to choose. After layout, focus goes to the selected
     * variant by its tag. This works in any mode.
     */
    fun showQualities(sources: List<Title>, selected: Title, choose: (Title) -> Unit) {
        rows.removeAllViews()
        rows.addView(label("Variantes proposées par votre fournisseur", 12f, muted).apply {
            setPadding(0, 0, 0, dp(12))
        })
        sources.forEach { source ->
            rows.addView(
                option(
                    "${if (source.sourceId == selected.sourceId) "✓  " else ""}${source.name}",
                    "live-quality-${source.sourceId}",
                    source.sourceId == selected.sourceId,
                ) { choose(source) },
            )
        }
        // With a single source, a note explains that no other variant exists.
        if (sources.size == 1) {
            rows.addView(label("Aucune autre variante disponible pour cette chaîne.", 13f, muted))
        }
        rows.post {
            if (root.isAttachedToWindow) {
                rows.findViewWithTag<View>("live-quality-${selected.sourceId}")?.requestFocus()
            }
        }
    }

    /**
     * Once the card is removed, pending posted focus requests find it detached and do nothing.
     */
    fun dismiss() = host.removeView(root)
}
