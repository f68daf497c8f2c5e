/*
 * Adapts a media3 PlayerView controller for D-pad use. It looks up the stock controls and may
 * insert a diagnostics icon button and an episodes button into the settings button's parent row.
 * It styles each control's focus state and wires explicit nextFocus links and key listeners, so
 * focus moves between the transport row, the progress bar and the bottom row. The progress bar's
 * listener lengthens the seek step while left or right is held, using seekStep.
 */
package fr.obsaren.tv

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.R

internal object PlaybackControls {
    /**
     * Tags let a repeated configure call find the buttons it added before, rather than adding them
     * again.
     */
    private const val DIAGNOSTICS_TAG = "playback-diagnostics"
    private const val EPISODES_TAG = "playback-episodes"
    /**
     * Accent colour shared by the progress bar, the focus outlines and the focused icon tint.
     */
    private const val ACCENT = 0xFFEFA879.toInt()

    /**
     * Adds the diagnostics and episodes buttons, focus styling and explicit
     * D-pad navigation to the player controls.
     */
    @OptIn(UnstableApi::class)
    fun configure(
        playerView: PlayerView,
        series: Boolean = false,
        diagnostics: (() -> Unit)? = null,
        episodes: (() -> Unit)? = null,
    ) {
        // playPause, rewind, forward, subtitle and settings are used below without null checks,
        // and the time bar is later read with !!. The layout must therefore provide all of these
        // ids.
        val timeBar = playerView.findViewById<DefaultTimeBar>(R.id.exo_progress)
        val playPause = playerView.findViewById<View>(R.id.exo_play_pause)
        val rewind = playerView.findViewById<View>(R.id.exo_rew_with_amount)
        val forward = playerView.findViewById<View>(R.id.exo_ffwd_with_amount)
        val subtitle = playerView.findViewById<View>(R.id.exo_subtitle)
        val settings = playerView.findViewById<View>(R.id.exo_settings)
        // Created only when a callback is given and settings has a ViewGroup parent. It is
        // inserted right after settings at 48 dp square. A tagged button that already exists is
        // reused, and only its click listener is set again.
        val diagnosticsButton = diagnostics?.let { onClick ->
            (settings.parent as? ViewGroup)?.let { controls ->
                (controls.findViewWithTag<View>(DIAGNOSTICS_TAG) ?: ImageButton(playerView.context).apply {
                    tag = DIAGNOSTICS_TAG
                    id = View.generateViewId()
                    setImageResource(android.R.drawable.ic_menu_info_details)
                    contentDescription = "Détails techniques"
                    val size = (48 * resources.displayMetrics.density).toInt()
                    controls.addView(this, controls.indexOfChild(settings) + 1, ViewGroup.LayoutParams(size, size))
                }).also { view -> view.setOnClickListener { onClick() } }
            }
        }
        // Shown only for series that have a callback. It is added as the last child of the
        // settings row, with wrap-content width and 48 dp height.
        val episodesButton = episodes?.takeIf { series }?.let { onClick ->
            (settings.parent as? ViewGroup)?.let { controls ->
                (controls.findViewWithTag<Button>(EPISODES_TAG) ?: Button(playerView.context).apply {
                    tag = EPISODES_TAG
                    id = View.generateViewId()
                    text = "Épisodes"
                    textSize = 13f
                    contentDescription = "Retour aux saisons et épisodes"
                    controls.addView(
                        this,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            (48 * resources.displayMetrics.density).toInt(),
                        ),
                    )
                }).also { view -> view.setOnClickListener { onClick() } }
            }
        }
        // For non-series content these stay null, so they are left out of the styling and the
        // focus links.
        val previous = if (series)
            playerView.findViewById<View>(R.id.exo_prev) else null
        val next = if (series)
            playerView.findViewById<View>(R.id.exo_next) else null
        timeBar?.apply {
            // D-pad left/right skip uses the held duration. The first press
            // stays exactly 10 s; longer holds accelerate.
            setKeyTimeIncrement(10_000)
            setPlayedColor(ACCENT)
            setScrubberColor(ACCENT)
            contentDescription =
                "Position de lecture : gauche ou droite, maintenir pour accélérer"
            // Up/down jump to the first usable control below or above the
            // progress bar; left/right pick the seek step and keep seeking.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Down tries the bottom row in the order subtitle, settings, diagnostics,
                    // episodes. Up tries the transport row. If none is usable, the key falls
                    // through to the checks below.
                    val targets = if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                        listOfNotNull(subtitle, settings, diagnosticsButton, episodesButton)
                    else
                        listOfNotNull(playPause, rewind, forward)
                    val target = targets.firstOrNull {
                        it.isShown && it.isEnabled && it.isFocusable
                    }
                    if (target != null) {
                        // Press and release are both consumed, but focus moves only on the press,
                        // so the release is not passed on to default focus handling.
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            target.requestFocus()
                            playerView.showController()
                        }
                        return@setOnKeyListener true
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                ) {
                    // Releasing the key resets the increment to 10 s.
                    setKeyTimeIncrement(
                        if (event.action == KeyEvent.ACTION_UP) 10_000L
                        else seekStep(event.eventTime - event.downTime),
                    )
                    playerView.showController()
                }
                // Returning false lets the time bar's own key handling do the seek, using the
                // increment just set.
                false
            }
            // Explicit links from the progress bar to the rows above and below.
            nextFocusUpId = playPause.id
            nextFocusDownId = subtitle.id
        }

        // Focus styling and explicit D-pad navigation for every control.
        listOfNotNull(previous, rewind, playPause, forward, next, subtitle, settings, diagnosticsButton, episodesButton).forEach { control ->
            control.isFocusable = true
            val density = control.resources.displayMetrics.density
            // StateListDrawable uses the first entry that matches. Focused, pressed and hovered
            // share the outlined shape, and the empty state set, listed last, matches everything
            // else.
            val visualFocusStyle = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), focusShape(density, ACCENT, true))
                addState(intArrayOf(android.R.attr.state_pressed), focusShape(density, ACCENT, true))
                addState(intArrayOf(android.R.attr.state_hovered), focusShape(density, ACCENT, true))
                addState(intArrayOf(), focusShape(density, ACCENT, false))
            }
            // Any existing foreground is layered on top of the focus style so that it stays
            // visible.
            val existingForeground = control.foreground
            control.foreground = existingForeground?.let {
                LayerDrawable(arrayOf(visualFocusStyle, it))
            } ?: visualFocusStyle
            // Icons take the accent colour while focused.
            (control as? ImageView)?.imageTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                intArrayOf(ACCENT, Color.WHITE),
            )
            // This is only the default. The bottom-row links assigned after the loop replace it
            // for subtitle, settings, diagnostics and episodes.
            control.nextFocusDownId = timeBar!!.id
            control.setOnKeyListener { _, keyCode, event ->
                val targetId = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> control.nextFocusUpId
                    KeyEvent.KEYCODE_DPAD_DOWN -> control.nextFocusDownId
                    KeyEvent.KEYCODE_DPAD_LEFT -> control.nextFocusLeftId
                    KeyEvent.KEYCODE_DPAD_RIGHT -> control.nextFocusRightId
                    else -> View.NO_ID
                }
                // A direction with no explicit link is left to default handling.
                if (targetId == View.NO_ID) return@setOnKeyListener false
                // The release is consumed without moving focus again.
                if (event.action == KeyEvent.ACTION_UP) return@setOnKeyListener true

                // Follow the links past hidden or disabled controls; the
                // visited set stops link cycles.
                var target: View? = playerView.findViewById(targetId)
                val visited = mutableSetOf<Int>()
                // Example: with series content, left from subtitle leads to next. If next is
                // hidden, the walk follows next's left link to forward.
                while (target != null && visited.add(target.id)) {
                    if (target.isShown && target.isEnabled && target.isFocusable) break
                    val nextId = when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> target.nextFocusUpId
                        KeyEvent.KEYCODE_DPAD_DOWN -> target.nextFocusDownId
                        KeyEvent.KEYCODE_DPAD_LEFT -> target.nextFocusLeftId
                        else -> target.nextFocusRightId
                    }
                    // A missing link ends the walk with no target.
                    target = if (nextId == View.NO_ID) null else playerView.findViewById(nextId)
                }
                // This check is repeated because the walk can also stop on an unusable view whose
                // id was already visited.
                if (target != null && target.isShown && target.isEnabled && target.isFocusable) {
                    target.requestFocus()
                    // Keep the controller visible after moving focus.
                    playerView.showController()
                    true
                } else {
                    false
                }
            }
        }

        // Transport row: rewind, play/pause and forward link to each other, and forward continues
        // right to subtitle so the two rows join horizontally.
        rewind.nextFocusRightId = playPause.id
        playPause.nextFocusLeftId = rewind.id
        playPause.nextFocusRightId = forward.id
        forward.nextFocusLeftId = playPause.id
        forward.nextFocusRightId = subtitle.id
        subtitle.nextFocusLeftId = forward.id
        subtitle.nextFocusRightId = settings.id
        settings.nextFocusLeftId = subtitle.id
        if (diagnosticsButton != null) {
            settings.nextFocusRightId = diagnosticsButton.id
            diagnosticsButton.nextFocusLeftId = settings.id
            // Linking right and down to itself makes those keys re-focus the same button, so they
            // are consumed without moving focus.
            diagnosticsButton.nextFocusRightId = diagnosticsButton.id
            diagnosticsButton.nextFocusUpId = timeBar!!.id
            diagnosticsButton.nextFocusDownId = diagnosticsButton.id
        }
        if (episodesButton != null) {
            // Episodes follows diagnostics, or settings when there is none.
            (diagnosticsButton ?: settings).nextFocusRightId = episodesButton.id
            episodesButton.nextFocusLeftId = (diagnosticsButton ?: settings).id
            episodesButton.nextFocusRightId = episodesButton.id
            episodesButton.nextFocusUpId = timeBar!!.id
            episodesButton.nextFocusDownId = episodesButton.id
        }
        // Subtitle and settings go up to the progress bar and down to themselves, replacing the
        // down link set in the loop.
        subtitle.nextFocusUpId = timeBar!!.id
        settings.nextFocusUpId = timeBar.id
        subtitle.nextFocusDownId = subtitle.id
        settings.nextFocusDownId = settings.id
        subtitle.contentDescription = "Sous-titres"
        settings.contentDescription = "Qualité vidéo et pistes audio"
        // Replaces the stock settings click with a PlaybackSettings popup anchored to the settings
        // button.
        settings.setOnClickListener { showSettings(playerView, settings) }
        previous?.contentDescription = "Épisode précédent"
        next?.contentDescription = "Épisode suivant"
        // Previous/next episode buttons join the row and move within the
        // playlist.
        previous?.apply {
            nextFocusRightId = rewind.id
            rewind.nextFocusLeftId = id
            setOnClickListener {
                playerView.player?.let { player ->
                    if (player.currentMediaItemIndex > 0)
                        player.seekTo(player.currentMediaItemIndex - 1, 0)
                }
                playerView.showController()
            }
        }
        next?.apply {
            nextFocusLeftId = forward.id
            nextFocusRightId = subtitle.id
            forward.nextFocusRightId = id
            subtitle.nextFocusLeftId = id
            setOnClickListener {
                playerView.player?.let { player ->
                    if (player.currentMediaItemIndex + 1 < player.mediaItemCount)
                        player.seekTo(player.currentMediaItemIndex + 1, 0)
                }
                playerView.showController()
            }
        }
    }

    @OptIn(UnstableApi::class)
    private fun showSettings(playerView: PlayerView, anchor: View) {
        PlaybackSettings(playerView, anchor).show()
    }

    /**
     * Rounded 8 dp shape. Focused and unfocused states use different fills, and only the focused
     * state adds a 2 dp stroke in the given colour.
     */
    private fun focusShape(density: Float, color: Int, focused: Boolean): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = 8 * density
            setColor(if (focused) 0x55EFA879 else 0x220C1011)
            // Focused controls also get an outline.
            if (focused) setStroke((2 * density).toInt(), color)
        }

    /**
     * Thresholds are inclusive. Holding 500 ms gives 10 s, 1 500 ms gives 15 s, 3 000 ms gives 30
     * s, and 4 000 ms or more gives 60 s.
     */
    fun seekStep(heldMs: Long): Long = when {
        heldMs >= 4_000 -> 60_000L
        heldMs >= 2_000 -> 30_000L
        heldMs >= 1_000 -> 15_000L
        else -> 10_000L
    }
}
