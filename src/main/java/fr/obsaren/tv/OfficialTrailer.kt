/*
 * Embeds a YouTube trailer preview in a WebView added to the host layout, loaded as an inline page
 * whose base URL uses the app package name as an https origin. mount builds and locks down the
 * WebView, installs a JavaScript bridge that accepts only events carrying this instance's nonce,
 * and loads the bundled player script; bridge events then drive the fade-in, playing, status and
 * sound callbacks on the UI thread. updateVisibility works out whether the view is really seen and
 * pushes each change to the page; pre-draw, attach, window-focus and fullscreen events call it.
 * fallback and destroy share the disposed flag, so teardown runs at most once. The companion keeps
 * a set, shared by all instances, of keys that reported unavailable, so later mounts of those keys
 * fail at once.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.ByteArrayInputStream
import java.util.UUID
import org.json.JSONObject

/** Plays a YouTube trailer preview through the IFrame Player API inside a native-origin WebView. */
class OfficialTrailer(
    private val activity: Activity,
    private val host: FrameLayout,
    val key: String,
    private val exitFocus: () -> Unit,
    private val status: (String) -> Unit,
    private val playing: (Boolean) -> Unit,
    private val failed: () -> Unit,
    private val observe: (String, Int) -> Unit = { _, _ -> },
    private val soundChanged: (Boolean) -> Unit = {},
    private val immersive: Boolean = false,
    private val onReveal: () -> Unit = {}
) {
    // Sent to the page in the config; the bridge drops any event whose token differs from it.
    private val nonce = UUID.randomUUID().toString()
    var web: WebView? = null; private set
    private var fullscreen: Dialog? = null
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    private var disposed = false
    private var presented = false
    private var pendingReveal: Runnable? = null
    // Last YouTube state value received, -1 until the first state event.
    var lastState: Int = -1; private set
    // Set by fallback to the player error code, or -2 after a renderer crash and -3 after a
    // blocked event; null while nothing has failed.
    var lastError: Int? = null; private set
    /** Duration reported by YouTube; 0 until known. */
    var durationMs: Int = 0; private set
    /** Mute state last reported by the player. */
    var lastMuted: Boolean? = null; private set
    /** Volume last reported by the player. */
    var lastVolume: Int? = null; private set
    // Last visibility sent to the page; setting it to null forces the next updateVisibility call
    // to send again even if the value is unchanged.
    private var nativeVisible: Boolean? = null
    // Kept so the pre-draw listener is removed from the same observer it was added to, and only
    // while that observer is still alive.
    private var observer: ViewTreeObserver? = null
    // Recomputes visibility before each draw; returning true lets the draw go ahead.
    private val visibilityListener = ViewTreeObserver.OnPreDrawListener { updateVisibility(); true }

    /** Sizes the WebView to the host, or to PreviewFraming's cover size when immersive, centred. */
    private fun fitFrame() {
        val view = web ?: return
        // Waits until the host has a size; frameListener calls this again after each host layout.
        if (host.width <= 0 || host.height <= 0) return
        val size = if (immersive) PreviewFraming.cover(host.width, host.height)
                   else PreviewSize(host.width, host.height)
        (view.layoutParams as? FrameLayout.LayoutParams)?.takeIf {
            it.width == size.width && it.height == size.height && it.gravity == Gravity.CENTER
        } ?: run {
            view.layoutParams = FrameLayout.LayoutParams(size.width, size.height, Gravity.CENTER)
        }
    }

    // Keeps the frame matched to the host whenever its bounds change; destroy removes it.
    private val frameListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitFrame() }

    fun mount() {
        // Fails before creating anything when the key is not a valid id, consent is missing, or
        // the key was marked unavailable; web then stays null.
        if (!valid(key) || !YouTubeConsent.allowed(activity) || refused(key)) {
            failed(); return
        }
        // Window focus changes feed updateVisibility, since a view without window focus counts as
        // hidden.
        val view = object : WebView(activity) {
            override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
                super.onWindowFocusChanged(hasWindowFocus); updateVisibility()
            }
        }
        web = view
        view.tag = "official-youtube"
        view.contentDescription = "Aperçu YouTube. Lecture et son accessibles dans Options."
        view.setBackgroundColor(Color.TRANSPARENT)
        // Stays transparent until the reveal on the first playing state fades it in.
        view.alpha = 0f
        // The WebView takes no focus or touch; it is visual only.
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
        view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Returning true consumes every touch.
        view.setOnTouchListener { _, _ -> true }
        view.isHorizontalScrollBarEnabled = false
        view.isVerticalScrollBarEnabled = false
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the preview start playing without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(false)
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        view.webViewClient = object : WebViewClient() {
            // Requests with the http scheme get an empty text body; returning null lets all others
            // load normally.
            override fun shouldInterceptRequest(v: WebView?, r: WebResourceRequest?): WebResourceResponse? {
                // Plain HTTP requests are answered with an empty response.
                return if (r?.url?.scheme == "http") WebResourceResponse(
                    "text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0))
                ) else null
            }
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // Subframe navigations load normally; only main-frame ones are intercepted.
                if (!r.isForMainFrame) return false
                // Main-frame navigations never load in place; HTTPS ones made by a gesture open externally.
                if (r.url.scheme == "https" && r.hasGesture()) {
                    // runCatching absorbs the failure when no app can handle the link.
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, r.url)) }
                }
                return true
            }
            override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
                // Returning true reports the crash as handled so the app process is not killed;
                // fallback then tears down this WebView with code -2.
                fallback(-2)
                return true
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(v: View, callback: CustomViewCallback) {
                // Only one fullscreen dialog at a time; a second request is declined at once
                // through its callback.
                if (fullscreen != null) { callback.onCustomViewHidden(); return }
                observe("interaction", 1)
                customView = v; customCallback = callback
                val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                val stage = object : FrameLayout(activity) {
                    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
                        super.onWindowFocusChanged(hasWindowFocus); updateVisibility()
                    }
                }
                stage.setBackgroundColor(Color.BLACK)
                stage.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                dialog.setContentView(stage)
                // Dismissing the dialog by any route runs closeFullscreen, which restores inline
                // state.
                dialog.setOnDismissListener { closeFullscreen() }
                dialog.show()
                // Focus moves to the custom view so remote keys reach the fullscreen player.
                fullscreen = dialog; v.requestFocus(); updateVisibility()
            }
            override fun onHideCustomView() { closeFullscreen() }
        }
        view.addJavascriptInterface(object {
            @JavascriptInterface
            fun event(token: String, kind: String, value: Int) {
                // Bridge methods run on a WebView background thread, so token and kind are checked
                // there and the work then moves to the UI thread.
                if (token != nonce || kind !in setOf(
                        "ready", "state", "error", "blocked", "duration", "sound", "muted", "volume"
                    )) return
                activity.runOnUiThread {
                    // The queued block can run after destroy, so it rechecks disposed.
                    if (disposed) return@runOnUiThread
                    // Values outside their range are ignored (duration 1 ms to under 24 hours,
                    // muted and sound 0 or 1, volume 0 to 100) but are still passed to observe; a
                    // sound event also stores the choice through YouTubeConsent.
                    when (kind) {
                        "state" -> {
                            // YouTube states: 0 ended, 1 playing, 2 paused, 3 buffering.
                            lastState = value
                            // Example: states 3 then 1 report playing(true) twice, but only the 1
                            // sets presented and runs the reveal, fading in over 260 ms when
                            // immersive and 220 ms otherwise; later 1s do not fade in again.
                            if (value == 1 && !presented) {
                                // Reveal once on the first playing state.
                                presented = true
                                val reveal = Runnable {
                                    pendingReveal = null
                                    // If playback is no longer in state 1, presented is cleared so
                                    // a later playing state can reveal again.
                                    if (!disposed && lastState == 1) {
                                        onReveal()
                                        // Stops any running fade-out before fading in.
                                        view.animate().cancel()
                                        view.animate().alpha(1f)
                                            .setDuration(if (immersive) 260L else 220L).start()
                                    } else {
                                        presented = false
                                    }
                                }
                                reveal.run()
                            } else if (value in setOf(2, 3) && pendingReveal != null) {
                                // On pause or buffering, a queued reveal is removed and presented
                                // cleared.
                                pendingReveal?.let { view.removeCallbacks(it) }
                                pendingReveal = null; presented = false
                            } else if (value == 0) {
                                // Ended clears presented and fades the view out, so a replay's
                                // playing state fades it back in.
                                pendingReveal?.let(view::removeCallbacks); pendingReveal = null; presented = false
                                view.animate().cancel()
                                view.animate().alpha(0f).setDuration(220).start()
                            }
                            // Buffering counts as playing: 1 and 3 give true, while 0 and 2 give
                            // false.
                            playing(value == 1 || value == 3)
                        }
                        "error" -> fallback(value)
                        "blocked" -> fallback(-3)
                        "ready" -> {
                            // The freshly ready page receives the current visibility even if
                            // unchanged.
                            nativeVisible = null; updateVisibility()
                            status("↑ ↓ Commandes · OK Choisir · Retour Sortir")
                        }
                        "duration" -> if (value in 1 until 86_400_000) durationMs = value
                        "muted" -> if (value in 0..1) { lastMuted = value == 1; soundChanged(value == 0) }
                        "sound" -> if (value in 0..1) { YouTubeConsent.setSound(activity, value == 1); soundChanged(value == 1) }
                        "volume" -> if (value in 0..100) lastVolume = value
                    }
                    // Only validated kinds reach the observer.
                    observe(kind, value)
                }
            }
        }, "ObsarenPlayer")
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Posting defers the check until after attach, when size and visible rect are known.
            override fun onViewAttachedToWindow(v: View) { observeVisibility(v); v.post { updateVisibility() } }
            override fun onViewDetachedFromWindow(v: View) {
                // After detach, updateVisibility reports hidden because the view is no longer
                // attached.
                observer?.takeIf { it.isAlive }?.removeOnPreDrawListener(visibilityListener)
                observer = null; updateVisibility()
            }
        })
        // Starts at match-parent; fitFrame swaps in the computed size once the host has one.
        host.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        host.addOnLayoutChangeListener(frameListener)
        fitFrame()
        // observeVisibility removes any earlier registration first, so calling it here and from
        // the attach callback still leaves one listener.
        if (view.isAttachedToWindow) observeVisibility(view)
        // The same origin is the page base URL and the value handed to the player config, so both
        // agree.
        val origin = "https://${activity.packageName}"
        // JSONObject escapes the key and other values; the resulting text is embedded in the
        // script as a literal object.
        val config = JSONObject()
            .put("id", key).put("nonce", nonce).put("origin", origin)
            .put("soundOn", YouTubeConsent.soundOn(activity))
        val script = activity.assets.open("youtube.js")
            .bufferedReader().use { it.readText() }
        // Outside immersive mode the player overscans the stage vertically.
        val cover = if (immersive) "" else
            "#player{position:absolute;left:0;top:-64px;width:100%;" +
            "height:calc(100% + 128px);max-height:none}"
        // Outside immersive mode the player is 128px taller than the stage and shifted up 64px, so
        // body overflow crops 64px from top and bottom.
        view.loadDataWithBaseURL(
            "$origin/", "<!doctype html><html><head>\n" +
            "            <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
            "            <meta name=\"referrer\" content=\"strict-origin-when-cross-origin\">\n" +
            "            <style>html,body,#player{margin:0;width:100%;height:100%;background:transparent}" +
            "body{position:relative;overflow:hidden}iframe{display:block;border:0}$cover</style>\n" +
            "            </head><body><div id=\"player\"></div><script>$script\n" +
            "            installYouTube($config);</script></body></html>", "text/html", "UTF-8", null)
    }

    private fun observeVisibility(view: View) {
        observer?.takeIf { it.isAlive }?.removeOnPreDrawListener(visibilityListener)
        view.viewTreeObserver.addOnPreDrawListener(visibilityListener)
        observer = view.viewTreeObserver
    }

    // Sends a message to the page only when the computed value changes.
    fun updateVisibility() {
        val view = web ?: return
        val bounds = Rect()
        val density = activity.resources.displayMetrics.density
        var ancestor = view.parent as? View
        var inheritedAlphaVisible = true
        while (ancestor != null) {
            // Any ancestor with alpha below 1, such as a host mid-fade, makes the view count as
            // hidden.
            if (ancestor.alpha < 1f) { inheritedAlphaVisible = false; break }
            ancestor = ancestor.parent as? View
        }
        // Visible when fullscreen has focus, or when at least 200dp square and mostly on screen.
        val shown = YouTubeConsent.allowed(activity) && ((fullscreen?.isShowing == true && customView?.hasWindowFocus() == true) ||
            (view.isAttachedToWindow && view.hasWindowFocus() && view.isShown &&
                inheritedAlphaVisible && view.width / density >= 200f &&
                view.height / density >= 200f &&
                view.getGlobalVisibleRect(bounds) && bounds.width().toLong() * bounds.height() >
                    view.width.toLong() * view.height / 2))
        // Example: a 1080x608 px view at density 2 is 540x304 dp and passes the size test; if only
        // 1080x300 px is on screen, 324000 is not above half of 656640, so it is hidden. Long
        // multiplication avoids Int overflow.
        if (nativeVisible != shown) {
            nativeVisible = shown
            // The window.setObsarenVisible&& guard makes the call do nothing before the script
            // defines it; shown is inserted as a true or false literal.
            view.evaluateJavascript(
                "window.setObsarenVisible&&setObsarenVisible($shown)",
                null
            )
        }
    }

    fun enter() {
        observe("interaction", 1)
        exitFocus()
    }
    fun command(value: String) {
        // Only these three words are accepted, so no other text is ever spliced into the script.
        if (value !in setOf("toggle", "sound", "continue")) return
        observe("interaction", 1)
        web?.evaluateJavascript("window.commandObsaren&&commandObsaren('$value')", null)
    }
    fun handles(event: KeyEvent): Boolean {
        // Keys are handled only while the WebView holds focus.
        if (web?.hasFocus() != true) return false
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns focus to the native UI.
            if (event.action == KeyEvent.ACTION_UP) { web?.clearFocus(); exitFocus() }
            return true
        }
        // Up/Down move through the player's controls as Shift+Tab / Tab.
        if (event.keyCode !in setOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)) return false
        // Example: a DPAD_UP down becomes a TAB down with META_SHIFT_ON; times, action and repeat
        // count are kept.
        web?.dispatchKeyEvent(
            KeyEvent(
                event.downTime, event.eventTime, event.action, KeyEvent.KEYCODE_TAB,
                event.repeatCount, if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) KeyEvent.META_SHIFT_ON else 0
            )
        )
        return true
    }

    private fun fallback(code: Int) {
        if (disposed) return
        lastError = code
        // Codes 100, 101 and 150 mark the key unavailable so refused blocks later mounts; other
        // codes allow a retry.
        if (code in setOf(100, 101, 150)) unavailable.add(key)
        // destroy runs first and sets disposed, so later bridge events and fallbacks are ignored.
        destroy()
        status(if (code in setOf(100, 101, 150)) "Bande-annonce sur YouTube ↗" else "Aperçu indisponible · YouTube ↗")
        playing(false); failed()
    }

    private fun closeFullscreen() {
        val dialog = fullscreen ?: return
        fullscreen = null
        // fullscreen is cleared and the listener removed before dismiss, so dismissing does not
        // re-enter this method.
        dialog.setOnDismissListener(null)
        (customView?.parent as? ViewGroup)?.removeView(customView)
        customView = null
        dialog.dismiss()
        // The WebView is told the custom view is gone only after it has been removed and the
        // dialog dismissed.
        customCallback?.onCustomViewHidden(); customCallback = null
        nativeVisible = null; updateVisibility()
    }

    fun destroy() {
        if (disposed) return; disposed = true
        closeFullscreen()
        host.removeOnLayoutChangeListener(frameListener)
        observer?.takeIf { it.isAlive }?.removeOnPreDrawListener(visibilityListener); observer = null
        val old = web; web = null
        // Hands focus back to the native UI if the WebView held it.
        if (old?.hasFocus() == true) exitFocus()
        old?.let {
            pendingReveal?.let(it::removeCallbacks); pendingReveal = null
            it.animate().cancel()
            // The bridge is removed and loading stopped before the view is detached, blanked and
            // destroyed.
            it.removeJavascriptInterface("ObsarenPlayer")
            it.stopLoading()
            (it.parent as? ViewGroup)?.removeView(it)
            it.loadUrl("about:blank"); it.destroy()
        }
    }

    companion object {
        /**
         * Keys that reported codes 100, 101 or 150; the shown code never clears it.
         */
        private val unavailable = mutableSetOf<String>()
        /**
         * A key must be exactly 11 letters, digits, underscores or hyphens.
         */
        fun valid(key: String) = Regex("[A-Za-z0-9_-]{11}").matches(key)
        fun refused(key: String) = key in unavailable
        fun open(activity: Activity, key: String) {
            if (!valid(key)) return
            // Opens YouTube externally; falls back to the privacy screen when nothing handles it.
            val url = "https://www.youtube.com/watch?v=$key"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://${activity.packageName}"))
            // When no activity can open the link, PrivacyScreen.external is given the URL and a
            // title instead.
            if (runCatching { activity.startActivity(intent) }.isFailure) {
                PrivacyScreen.external(activity, url, "Bande-annonce YouTube")
            }
        }
    }
}
