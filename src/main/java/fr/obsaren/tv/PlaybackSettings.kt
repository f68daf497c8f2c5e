/*
 * Shows a D-pad driven settings popup over a PlayerView, with a main page, a video quality page
 * and an audio track page. show() prepares one PopupWindow, keeps the controller visible, renders
 * the main page and focuses its first row. Every page change goes through render(), which rebuilds
 * the whole view tree into the shared host frame, records the page in page and resizes the popup.
 * Rows keep the player seen at render time and dismiss the popup if the view's player has since
 * changed. Dismissal restores the controller timeout, shows the controller and hands focus back to
 * the anchor view.
 */
package fr.obsaren.tv

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTrackNameProvider
import androidx.media3.ui.PlayerView

/**
 * One instance owns a single popup and host frame that are reused across show() calls; anchor is
 * the view that gets focus back after the popup closes.
 */
@UnstableApi
internal class PlaybackSettings(
    private val view: PlayerView,
    private val anchor: View,
) {
    private val context = view.context
    private val names = DefaultTrackNameProvider(context.resources)
    private val popup = PopupWindow(context)
    private val host = FrameLayout(context)
    /**
     * Holds "main", "quality" or "audio"; render() sets it and returnToMenu() reads it to choose
     * where Back goes.
     */
    private var page = "main"
    /**
     * Read once at construction and restored on every dismissal, because show() sets the view's
     * timeout to 0 while the popup is open.
     */
    private val timeout = view.controllerShowTimeoutMs
    /**
     * Closes the popup when the player view leaves its window; that dismissal runs the dismiss
     * listener, which removes this listener again.
     */
    private val attachment = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) = popup.dismiss()
    }

    /**
     * Converts dp to pixels and truncates, so at density 1.5 a value of 12 gives 18 and a value of
     * 5 gives 7.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Does nothing without a player or while the view is detached, since render() and
     * showAtLocation need both.
     */
    fun show() {
        if (view.player == null || !view.isAttachedToWindow) return
        // A timeout of 0 keeps the PlayerView controller from auto-hiding while the panel is open.
        view.controllerShowTimeoutMs = 0
        view.addOnAttachStateChangeListener(attachment)
        popup.contentView = host
        // A focusable popup takes D-pad and Back key events, so the row key listeners receive
        // them.
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        popup.elevation = dp(12).toFloat()
        popup.setBackgroundDrawable(context.getDrawable(R.drawable.playback_settings_panel))
        popup.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        // Undoes what show() set up: the attach listener is removed and the saved timeout restored
        // before the controller is shown again.
        popup.setOnDismissListener {
            view.removeOnAttachStateChangeListener(attachment)
            view.controllerShowTimeoutMs = timeout
            // After a detach the view is gone, so the controller and anchor focus are only
            // restored while it is still attached.
            if (view.isAttachedToWindow) {
                view.showController()
                anchor.requestFocus()
            }
        }
        render("main")
        // Anchors the popup to the bottom-end corner, inset 20dp horizontally and 24dp vertically.
        popup.showAtLocation(view, Gravity.BOTTOM or Gravity.END, dp(20), dp(24))
        focus(0)
    }

    /**
     * Looks up the options list by its tag in the current content and focuses the row at index
     * once layout has run; the index is clamped to the last row. Every page renders at least one
     * row, so the range is never empty.
     */
    private fun focus(index: Int) {
        val options = popup.contentView.findViewWithTag<LinearLayout>("playback-settings-options")
        options.post {
            options.getChildAt(index.coerceIn(0, options.childCount - 1))?.requestFocus()
        }
    }

    /**
     * From a sub-page, rebuilds the main page and focuses the row that opened it: index 1 is the
     * Audio row and index 0 the Quality row, matching the order the main page adds them.
     */
    private fun returnToMenu() {
        if (page == "main") {
            popup.dismiss()
            return
        }
        val previous = if (page == "audio") 1 else 0
        render("main")
        focus(previous)
    }

    /**
     * Takes the first audio group that has a selected track, uses that group's first selected
     * index and returns its display name; returns null when no audio track is selected.
     */
    private fun audioName(player: Player): String? =
        player.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO }
            .firstNotNullOfOrNull { group ->
                (0 until group.length)
                    .firstOrNull(group::isTrackSelected)
                    ?.let { names.getTrackName(group.getTrackFormat(it)) }
            }

    /**
     * Builds the page named by destination from scratch; without a player it dismisses the popup
     * and leaves page unchanged.
     */
    private fun render(destination: String) {
        val player = view.player ?: return popup.dismiss()
        // Set before building, so the title and the branches below use the new page.
        page = destination

        val content = LinearLayout(context).apply {
            tag = "playback-settings-popup"
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(8))
            background = context.getDrawable(R.drawable.playback_settings_panel)
        }

        val title = when (page) {
            "quality" -> "Qualité vidéo"
            "audio" -> "Audio"
            else -> "Réglages de lecture"
        }
        content.addView(TextView(context).apply {
            text = title
            textSize = 18f
            setTextColor(0xFFFFF4DF.toInt())
            setPadding(dp(12), dp(8), dp(12), dp(14))
            isFocusable = false
        })

        // This tag is how focus() finds the row container after each rebuild.
        val options = LinearLayout(context).apply {
            tag = "playback-settings-options"
            orientation = LinearLayout.VERTICAL
        }
        // Rows sit in a ScrollView so a long list scrolls inside the height cap set below instead
        // of overflowing the popup.
        val scroller = ScrollView(context).apply {
            isFillViewport = false
            addView(options)
        }
        content.addView(scroller, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Quality page: an optional Automatique row, one row per choice, and notes when there is
        // one choice or none.
        if (page == "quality") {
            val choices = PlaybackQuality.choices(player.currentTracks)
            val manualSelection = PlaybackQuality.manual(player)
            // In manual mode the check mark follows the quality requested from the player,
            // otherwise the one reported as selected.
            val currentQuality = if (manualSelection) {
                PlaybackQuality.requested(player)
            } else {
                PlaybackQuality.selected(player)
            }
            val currentKey = currentQuality?.key
            // Row builder for the quality page; it shares its click and key handling with the
            // audio and main builders.
            fun renderRow(
                label: String,
                tag: String,
                selected: Boolean,
                apply: () -> Unit,
            ) {
                options.apply {
                    val item = LayoutInflater.from(context).inflate(
                        R.layout.exo_styled_sub_settings_list_item,
                        options,
                        false,
                    )
                    item.tag = tag
                    item.findViewById<TextView>(androidx.media3.ui.R.id.exo_text).text = label
                    item.findViewById<View>(androidx.media3.ui.R.id.exo_check).visibility =
                        if (selected) View.VISIBLE else View.INVISIBLE
                    item.setOnClickListener {
                        // Runs the row action only if the view still has the player this page was
                        // built for.
                        if (view.player === player) apply() else popup.dismiss()
                    }
                    // Back and DPAD_LEFT return one level on the first key-down only, so holding
                    // the key does not go back repeatedly; both keys are consumed on down and up.
                    item.setOnKeyListener { _, keyCode, event ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT -> {
                                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                                    returnToMenu()
                                }
                                true
                            }
                            KeyEvent.KEYCODE_DPAD_UP,
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                if (event.action == KeyEvent.ACTION_DOWN) {
                                    val direction = if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                                    // Moves focus by hand within the list and clamps at both ends,
                                    // so UP on row 0 stays on row 0 instead of leaving the list.
                                    val next = (indexOfChild(item) + direction)
                                        .coerceIn(0, childCount - 1)
                                    getChildAt(next).requestFocus()
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    addView(item)
                }
            }

            // Automatique is offered only when there is a real choice, and it is checked whenever
            // no manual quality is set.
            if (choices.size > 1) {
                renderRow("Automatique", "quality-auto", !manualSelection) {
                    PlaybackQuality.apply(player, null)
                    popup.dismiss()
                }
            }

            choices.forEach { quality ->
                renderRow(quality.label, "quality-${quality.key}", (manualSelection || choices.size == 1) && currentKey == quality.key) {
                    // apply returns false when the quality could not be applied; the page is then
                    // rebuilt from fresh tracks and the first row focused.
                    if (PlaybackQuality.apply(player, quality)) {
                        popup.dismiss()
                    } else {
                        render("quality")
                        focus(0)
                    }
                }
            }

            if (choices.size == 1) {
                renderNote(content, "Une seule qualité est fournie pour cette vidéo.")
            }

            // With no known choices, a Revenir row keeps the list non-empty and gives focus a
            // target.
            if (choices.isEmpty()) {
                renderRow("Revenir", "quality-back", false, ::returnToMenu)
                renderNote(content, "La qualité du flux n’est pas encore connue. Réessayez une fois la vidéo démarrée.")
            }
        } else if (page == "audio") {
            // Automatic means no audio override targets a track group that is in the current
            // tracks, so overrides for groups that have disappeared are ignored.
            val automatic = player.trackSelectionParameters.overrides.values.none { override ->
                override.type == C.TRACK_TYPE_AUDIO &&
                    player.currentTracks.groups.any { it.mediaTrackGroup == override.mediaTrackGroup }
            }
            fun renderAudioRow(label: String, tag: String, selected: Boolean, apply: () -> Unit) {
                options.apply {
                    val item = LayoutInflater.from(context).inflate(
                        R.layout.exo_styled_sub_settings_list_item,
                        options,
                        false,
                    )
                    item.tag = tag
                    item.findViewById<TextView>(androidx.media3.ui.R.id.exo_text).text = label
                    item.findViewById<View>(androidx.media3.ui.R.id.exo_check).visibility =
                        if (selected) View.VISIBLE else View.INVISIBLE
                    item.setOnClickListener {
                        if (view.player === player) apply() else popup.dismiss()
                    }
                    item.setOnKeyListener { _, keyCode, event ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT -> {
                                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                                    returnToMenu()
                                }
                                true
                            }
                            KeyEvent.KEYCODE_DPAD_UP,
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                if (event.action == KeyEvent.ACTION_DOWN) {
                                    val direction = if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                                    val next = (indexOfChild(item) + direction)
                                        .coerceIn(0, childCount - 1)
                                    getChildAt(next).requestFocus()
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    addView(item)
                }
            }

            // Clears every audio override and re-enables the audio track type, returning audio
            // selection to the player.
            renderAudioRow("Automatique", "audio-auto", automatic) {
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .build()
                popup.dismiss()
            }

            // Counts supported audio tracks across all groups; unsupported tracks are skipped and
            // get no row or number.
            var audioTracks = 0
            player.currentTracks.groups
                .filter { it.type == C.TRACK_TYPE_AUDIO }
                .forEach { group ->
                    (0 until group.length)
                        .filter(group::isTrackSupported)
                        .forEach { index ->
                            val label = names.getTrackName(group.getTrackFormat(index))
                            // Post-increment, so tags run audio-0, audio-1 and so on across
                            // groups, and the total is left in audioTracks.
                            val trackNumber = audioTracks++
                            renderAudioRow(
                                label,
                                "audio-$trackNumber",
                                !automatic && group.isTrackSelected(index),
                            ) {
                                // Tracks may have changed since the page was built, so the group
                                // is looked up again and the index must still be supported.
                                val latestGroup = player.currentTracks.groups.firstOrNull {
                                    it.mediaTrackGroup == group.mediaTrackGroup &&
                                        it.isTrackSupported(index)
                                }
                                // If the track is gone, the page is rebuilt from the current
                                // tracks instead of applying a stale override.
                                if (latestGroup == null) {
                                    render("audio")
                                    focus(0)
                                    return@renderAudioRow
                                }
                                // Clears existing audio overrides and re-enables audio before
                                // setting the single override for the chosen track index.
                                player.trackSelectionParameters = player.trackSelectionParameters
                                    .buildUpon()
                                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                                    .setOverrideForType(
                                        TrackSelectionOverride(
                                            latestGroup.mediaTrackGroup,
                                            index,
                                        ),
                                    )
                                    .build()
                                popup.dismiss()
                            }
                        }
                }

            // The Automatique row is still shown, so this note appears below a one-row list.
            if (audioTracks == 0) {
                renderNote(content, "Aucune piste audio disponible pour le moment.")
            }
        } else {
            // Main page: one row that opens the quality page and one that opens the audio page,
            // each showing the current value.
            val mainChoices = PlaybackQuality.choices(player.currentTracks)
            val currentQuality = PlaybackQuality.selected(player)
            val qualityName = currentQuality?.label ?: "Chargement des informations…"
            // With more than one choice and no manual selection, the label reads "Automatique · "
            // followed by the selected label; otherwise it is the selected label or the loading
            // text.
            val quality = if (mainChoices.size > 1 && !PlaybackQuality.manual(player)) {
                "Automatique · $qualityName"
            } else {
                qualityName
            }
            // Main-page row builder using the two-line list item with a tinted icon; its key
            // handling matches the other builders.
            fun renderRow(
                label: String,
                tag: String,
                value: String,
                iconRes: Int,
                apply: () -> Unit,
            ) {
                options.apply {
                    val item = LayoutInflater.from(context).inflate(
                        R.layout.exo_styled_settings_list_item,
                        options,
                        false,
                    )
                    item.tag = tag
                    item.findViewById<TextView>(androidx.media3.ui.R.id.exo_main_text).text = label
                    item.findViewById<TextView>(androidx.media3.ui.R.id.exo_sub_text).text = value
                    item.findViewById<ImageView>(androidx.media3.ui.R.id.exo_icon).apply {
                        setImageResource(iconRes)
                        imageTintList = ColorStateList.valueOf(0xFFFFF4DF.toInt())
                    }
                    item.setOnClickListener {
                        if (view.player === player) apply() else popup.dismiss()
                    }
                    item.setOnKeyListener { _, keyCode, event ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT -> {
                                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                                    returnToMenu()
                                }
                                true
                            }
                            KeyEvent.KEYCODE_DPAD_UP,
                            KeyEvent.KEYCODE_DPAD_DOWN -> {
                                if (event.action == KeyEvent.ACTION_DOWN) {
                                    val direction = if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                                    val next = (indexOfChild(item) + direction)
                                        .coerceIn(0, childCount - 1)
                                    getChildAt(next).requestFocus()
                                }
                                true
                            }
                            else -> false
                        }
                    }
                    addView(item)
                }
            }
            // This row comes first, at index 0, which returnToMenu relies on when coming back from
            // the quality page.
            renderRow("Qualité", "settings-quality", quality, android.R.drawable.ic_menu_slideshow) {
                render("quality")
                focus(0)
            }
            // This row comes second, at index 1, which returnToMenu relies on when coming back
            // from the audio page.
            renderRow("Audio", "settings-audio", audioName(player) ?: "Aucune piste disponible", android.R.drawable.ic_lock_silent_mode_off) {
                render("audio")
                focus(0)
            }
        }

        // Width is 360dp capped at screen width minus 48dp, and height is capped at screen height
        // minus 64dp. At density 2 on a 1920x1080 screen this gives 720 px wide and at most 952 px
        // high.
        val availableWidth = context.resources.displayMetrics.widthPixels - dp(48)
        val rowWidth = dp(360).coerceAtMost(availableWidth)
        val availableHeight = context.resources.displayMetrics.heightPixels - dp(64)
        // Measured before attaching so the popup height can match the content; the AT_MOST spec
        // lets the ScrollView shrink when the list is longer.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(rowWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST),
        )
        // Replaces the previous page; the old views and their listeners are dropped.
        host.removeAllViews()
        host.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        popup.width = rowWidth
        popup.height = content.measuredHeight.coerceAtMost(availableHeight)
        // On the first render from show() the popup is not yet showing, so the width and height
        // set here are used by showAtLocation.
        if (popup.isShowing) popup.update(rowWidth, popup.height)
    }

    /**
     * Notes are added to content after the scroller, so they sit below the list, and they cannot
     * take focus, so D-pad moves skip them.
     */
    private fun renderNote(content: LinearLayout, message: String) {
        content.addView(TextView(context).apply {
            tag = "playback-settings-note"
            text = message
            textSize = 13f
            setTextColor(0xFFC7D0D0.toInt())
            setPadding(dp(12), dp(12), dp(12), dp(4))
            isFocusable = false
        })
    }
}
