/*
 * Shows a 16:9 surface holding the film artwork, a loading hint and a consent or retry control,
 * with a trailer player mounted over them when allowed. bind validates the id and checks consent
 * and refusal, then waits frame by frame until artworkReady before mountPlayer creates an
 * OfficialTrailer on the surface. enterControls and toggleSound send commands to a mounted player,
 * or fall back to the consent dialog, a rebind or the stored sound preference. showFullscreen
 * moves the whole view into a dialog and puts it back on dismiss. close sets a flag that later
 * entry points and callbacks check, and progress is reported through onVideoEvent as kind and
 * value pairs.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.min

/**
 * Android TV trailer preview surface.
 *
 * The artwork layer stays mounted underneath. The official-player view is
 * attached only once [artworkReady] reports true, and only for the id that
 * was bound at that moment.
 */
class CinemaPreview(
    private val activity: Activity,
    private val art: Art,
    artwork: String,
    widthDp: Int,
    private val artworkReady: () -> Boolean = { true },
    private val immersive: Boolean = false,
    private val initialArtwork: Bitmap? = null,
    private val onVideoEvent: (String, Int) -> Unit = { _, _ -> },
) : LinearLayout(activity) {
    // Host frame for the image, hint, control and, through mountPlayer, the player's own view;
    // clipping keeps them inside its bounds.
    val surface = FrameLayout(activity).apply {
        tag = "cinema-screen"
        setBackgroundColor(Color.rgb(20, 26, 28))
        clipChildren = true
        clipToPadding = true
    }
    // init switches this to FIT_CENTER when initialArtwork is given, and hides it in immersive
    // mode.
    val image = ImageView(activity).apply {
        contentDescription = "Image du film"
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    // Starts hidden; preparing shows it, and player states 0, 1 or 2, reveal, failure, the
    // artwork-only outcomes and close hide it again. The polite live region lets accessibility
    // services announce it when it appears.
    val loadingHint = TextView(activity).apply {
        tag = "preview-loading-hint"
        text = "Chargement de la bande-annonce…"
        textSize = 10f
        setTextColor(0xFFD6C1A6.toInt())
        includeFontPadding = false
        setPadding(dp(8), dp(4), dp(8), dp(4))
        maxLines = 1
        background = GradientDrawable().apply {
            setColor(0x700C1011)
            cornerRadius = dp(5).toFloat()
        }
        isFocusable = false
        isClickable = false
        visibility = GONE
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
    }
    // Made visible only by bind when consent is missing outside immersive mode; clicking it goes
    // through enterControls.
    val control = TextView(activity).apply {
        id = View.generateViewId()
        tag = "youtube-consent-retry"
        textSize = 11f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        setTextColor(0xFFEFA879.toInt())
        gravity = Gravity.CENTER
        setPadding(dp(9), dp(7), dp(9), dp(7))
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        visibility = GONE
        // The background is rebuilt on every focus change so the focused look follows the focus
        // state.
        setOnFocusChangeListener { _, _ -> paintControl(this) }
        paintControl(this)
    }

    // Validated video id; null means only the artwork is shown, and hasVideo and canRetry read it.
    private var key: String? = null
    // Assigned only by mountPlayer; bind and close destroy it and set it back to null.
    var player: OfficialTrailer? = null
        private set
    // Set by close and never cleared, so every later call and posted callback becomes a no-op.
    private var closed = false
    // Set by enterControls so that the player created by the following bind is entered as soon as
    // it mounts; mountPlayer clears it.
    private var enterAfterMount = false
    // Frame callback that waits for the artwork; removed by bind and close so a stale id cannot
    // mount later.
    private var pendingStart: Runnable? = null
    /** Dialog hosting this preview in fullscreen; dismissed on [close]. */
    private var fullscreen: Dialog? = null
    // Invoked when the player hands focus back; when it is null the preview takes focus itself.
    var onExitControls: (() -> Unit)? = null

    val hasVideo: Boolean get() = key != null
    // The !! only runs after the null check has passed.
    val canRetry: Boolean get() = key != null && !OfficialTrailer.refused(key!!)
    /** Known local sound preference. It never initializes YouTube. */
    val soundEnabled: Boolean
        get() = player?.lastMuted?.let { !it } ?: YouTubeConsent.soundOn(activity)

    // Converts dp to pixels and truncates; at density 2.0, dp(8) gives 16.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // TvFocus.surface chooses the drawable from this base shape and the view's current focus.
    private fun paintControl(view: TextView) {
        view.background = TvFocus.surface(
            view,
            GradientDrawable().apply {
                setColor(0xFF182023.toInt())
                cornerRadius = dp(6).toFloat()
            },
            view.hasFocus(),
        )
    }

    fun enterControls() {
        // Does nothing after close or while no valid id is bound.
        if (closed || key == null) return
        if (!YouTubeConsent.allowed(activity)) {
            // After consent is granted the same key is bound again, unless the preview was closed
            // in the meantime.
            YouTubeConsent.show(activity) { if (!closed) bind(key) }
            return
        }
        // Reported before the toggle, the source opening or the mount.
        onVideoEvent("interaction", 1)
        // A mounted player is toggled rather than mounted again.
        if (player?.web != null) player?.command("toggle") else {
            // A refused id cannot play here, so the source is opened instead of mounting a player.
            if (key?.let { OfficialTrailer.refused(it) } == true) { openSource(); return }
            // bind may defer mountPlayer to a later frame, so the entry is requested through the
            // flag rather than called here.
            enterAfterMount = true
            bind(key)
        }
    }

    // Reports the interaction even when no key is bound, in which case nothing opens.
    fun openSource() {
        onVideoEvent("interaction", 1)
        key?.let { OfficialTrailer.open(activity, it) }
    }

    /** Toggles sound on the mounted player, or else the stored sound
     *  preference without instantiating YouTube. */
    fun toggleSound() {
        // A non-null web view is the test for a mounted player here, in enterControls and in
        // showFullscreen.
        if (player?.web != null) player?.command("sound")
        else YouTubeConsent.setSound(activity, !YouTubeConsent.soundOn(activity))
    }

    /** Shows the loading hint, except in immersive mode. */
    fun preparing() { if (!closed && !immersive) loadingHint.visibility = VISIBLE }

    /** Shows the trailer for [videoId], or only the artwork when the id is
     *  invalid, refused or YouTube previews are not yet allowed. */
    fun bind(videoId: String?) {
        if (closed) return
        // Drops a start still waiting from an earlier bind, so an older id can never mount after
        // this one.
        pendingStart?.let(::removeCallbacks)
        pendingStart = null
        // An invalid id is treated exactly like null.
        key = videoId?.takeIf { OfficialTrailer.valid(it) }
        // The previous player is destroyed before any branch, so the artwork-only outcomes below
        // leave no player behind.
        player?.destroy()
        player = null
        control.visibility = GONE
        if (key == null) {
            loadingHint.visibility = GONE
            onVideoEvent("image", 0)
            return
        }
        // Without consent only the artwork and a prompt are shown; clicking the prompt leads
        // through enterControls to the consent dialog.
        if (!YouTubeConsent.allowed(activity)) {
            loadingHint.visibility = GONE
            control.text = "Activer les aperçus YouTube"
            control.visibility = if (immersive) GONE else VISIBLE
            onVideoEvent("image", 0)
            return
        }
        // The !! is reached only after the null return above.
        if (OfficialTrailer.refused(key!!)) {
            loadingHint.visibility = GONE
            control.visibility = GONE
            onVideoEvent("image", 0)
            return
        }
        preparing()
        // The runnable reposts itself on every animation frame until the artwork is ready; if it
        // becomes ready on the third frame, the player mounts in that frame's callback.
        if (!artworkReady()) {
            pendingStart = object : Runnable {
                override fun run() {
                    if (closed) return
                    if (!artworkReady()) { postOnAnimation(this); return }
                    // Cleared before mounting so a later bind or close does not try to remove a
                    // callback that has already finished.
                    pendingStart = null
                    mountPlayer()
                }
            }.also(::postOnAnimation)
        } else mountPlayer()
    }

    /** Mounts the official player for the current key. */
    private fun mountPlayer() {
        // Checked again because this can run from the posted frame callback.
        if (closed || key == null) return
        // Sent before the player is created, ahead of any event from observe.
        onVideoEvent("loading", 0)
        player = OfficialTrailer(
            activity, surface, key!!,
            exitFocus = { onExitControls?.invoke() ?: requestFocus() },
            status = {},
            playing = {}, soundChanged = {},
            failed = {
                control.visibility = GONE
                loadingHint.visibility = GONE
                onVideoEvent("image", 0)
            },
            observe = { kind, value ->
                if (kind == "state" && value in setOf(0, 1, 2)) loadingHint.visibility = GONE
                else if (kind == "state" && value == 3) preparing()
                onVideoEvent(kind, value)
            },
            immersive = immersive,
            onReveal = { loadingHint.visibility = GONE },
        ).also {
            // enter is only called after mount, because entering needs the mounted player.
            it.mount()
            if (enterAfterMount) {
                enterAfterMount = false
                it.enter()
            }
        }
    }

    /** Moves this preview, with its attached player, into a fullscreen dialog
     *  centred at 16:9, and puts it back in place when the dialog is dismissed. */
    fun showFullscreen(onClosed: () -> Unit = {}): Boolean {
        // Returns false when nothing can play; true means the dialog is open, or will open once
        // consent is granted.
        if (closed || key == null || OfficialTrailer.refused(key!!)) return false
        if (fullscreen != null) return true
        if (!YouTubeConsent.allowed(activity)) {
            // After consent the key is rebound and this method runs again with the same onClosed.
            YouTubeConsent.show(activity) { if (!closed) { bind(key); showFullscreen(onClosed) } }
            return true
        }
        // Without a mounted player this rebinds, which may mount the player only on a later frame.
        if (player?.web == null) bind(key)
        // When the preview has no parent view group nothing moves, although the rebind above has
        // already happened.
        val host = parent as? ViewGroup ?: return false
        // Parent index, layout params and focusability are saved so the dismiss listener can
        // restore them exactly.
        val index = host.indexOfChild(this)
        val oldParams = layoutParams
        val oldSurfaceParams = surface.layoutParams
        val oldFocusable = isFocusable
        val oldFocusableInTouch = isFocusableInTouchMode
        val frame = FrameLayout(activity).apply {
            tag = "preview-fullscreen"
            setBackgroundColor(Color.BLACK)
            isFocusable = true
            isFocusableInTouchMode = true
        }
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Set before reparenting so that a second call returns early and close can dismiss it.
        fullscreen = dialog
        // A view may have only one parent, so it must leave the host before it is added to the
        // frame.
        host.removeView(this)
        // Only the dialog frame takes focus while fullscreen is open.
        isFocusable = false
        isFocusableInTouchMode = false
        // Lets the surface fill the preview box, which the layout listener sizes to 16:9.
        surface.layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)
        frame.addView(this, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        // Fits the largest 16:9 box in the frame: for 1920x1200, min(1920, 1200*16/9 = 2133) gives
        // 1920 wide and 1080 high, centred. Params are replaced only when the size changes, so
        // relayouts settle.
        frame.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val w = r - l
            val h = b - t
            if (w > 0 && h > 0) {
                val boxWidth = min(w, h * 16 / 9)
                val boxHeight = boxWidth * 9 / 16
                if (layoutParams.width != boxWidth || layoutParams.height != boxHeight) {
                    layoutParams = FrameLayout.LayoutParams(boxWidth, boxHeight, Gravity.CENTER)
                }
            }
        }
        dialog.setContentView(frame)
        // Back and play/pause consume both the down and up events but act only on up; other keys
        // are offered to the player.
        dialog.setOnKeyListener { _, _, event ->
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP) dialog.dismiss()
                    true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    if (event.action == KeyEvent.ACTION_UP) player?.command("toggle")
                    true
                }
                else -> player?.handles(event) ?: false
            }
        }
        // Undoes the reparenting; the saved index is capped because the host may now hold fewer
        // children.
        dialog.setOnDismissListener {
            fullscreen = null
            frame.removeView(this)
            surface.layoutParams = oldSurfaceParams
            isFocusable = oldFocusable
            isFocusableInTouchMode = oldFocusableInTouch
            host.addView(this, index.coerceAtMost(host.childCount), oldParams)
            // When close triggered the dismissal, onClosed and the visibility update are skipped.
            if (!closed) {
                onClosed()
                post { player?.updateVisibility() }
            }
        }
        dialog.show()
        dialog.window?.apply {
            // -1 is MATCH_PARENT for both sides; the screen stays on and the system bars stay
            // hidden while the dialog is shown.
            setLayout(-1, -1)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Key events now reach the dialog's listener through the focused frame.
        frame.requestFocus()
        // Posted so the player rechecks its visibility after the new layout pass.
        post { player?.updateVisibility() }
        return true
    }

    // Without a player no key is handled.
    fun handles(event: KeyEvent): Boolean = player?.handles(event) == true

    fun close() {
        // Set first so that the dismiss listener triggered next skips onClosed, and pending
        // callbacks bail out.
        closed = true
        fullscreen?.dismiss()
        loadingHint.visibility = GONE
        pendingStart?.let(::removeCallbacks)
        pendingStart = null
        // Stops an artwork load that is still in flight for the image view.
        art.cancel(image)
        player?.destroy()
        player = null
    }

    init {
        orientation = VERTICAL
        tag = "cinema-preview"
        // An immersive preview takes no focus or clicks, and its descendants are blocked from
        // focus.
        isFocusable = !immersive
        isFocusableInTouchMode = !immersive
        isClickable = !immersive
        if (immersive) descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        surface.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // In immersive mode the artwork is hidden, a given bitmap is shown whole, and otherwise
        // art loads it at medium size.
        if (immersive) {
            image.visibility = GONE
        } else if (initialArtwork == null) {
            art.load(image, artwork, medium = true)
        } else {
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            image.setImageBitmap(initialArtwork)
        }
        // Outside immersive mode the surface is 16:9; widthDp 320 gives 320 by 180 dp.
        addView(
            surface,
            if (immersive) {
                LayoutParams(MATCH_PARENT, MATCH_PARENT)
            } else LayoutParams(dp(widthDp), dp(widthDp * 9 / 16)),
        )
        surface.addView(
            loadingHint,
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.LEFT).apply {
                leftMargin = dp(8)
                bottomMargin = dp(8)
            },
        )
        // Centred over the artwork at a fixed height of 38 dp.
        surface.addView(control, FrameLayout.LayoutParams(WRAP_CONTENT, dp(38), Gravity.CENTER))
        control.setOnClickListener { enterControls() }
        // A click on the preview itself takes the same path as the control.
        setOnClickListener { enterControls() }
    }
}
