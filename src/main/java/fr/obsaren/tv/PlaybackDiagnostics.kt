/*
 * Collects playback measurements for one bound ExoPlayer and shows them as a French report in a TV
 * dialog. bind attaches a Player.Listener and starts a one-second main-thread tick that calls
 * collect, which samples decoder counters, the byte total, video size and buffered duration into
 * the last* fields. text() combines those fields with the interruption and access-failure
 * trackers. beginMedia resets per-media measurements when the key changes, and detach stops the
 * tick and removes the listener. The byte count may be updated off the main thread through
 * transferListener, so received and epoch are atomics; the other state is only touched from
 * main-thread callbacks.
 */
package fr.obsaren.tv

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class PlaybackDiagnostics {
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var listener: Player.Listener? = null
    private var rate = PlaybackReadRate()
    private var stalls = PlaybackInterruptions()
    private var accessFailures = PlaybackAccessFailures()
    /**
     * Cumulative bytes since the last beginMedia with a new key, added only by the transfer
     * listener of the current epoch.
     */
    internal val received = AtomicLong()
    /**
     * Bumped by every transferListener() call and by detach when invalidateTransfers is true, so
     * any listener created earlier stops counting.
     */
    internal val epoch = AtomicInteger()
    private var mediaKey = ""
    private var local = false
    private var failed = false
    private var counters: DecoderCounters? = null
    /**
     * Dropped-buffer count of `counters` at media start, subtracted so earlier drops are excluded;
     * it becomes 0 when another counters object replaces it.
     */
    private var baselineDrops = 0
    private var retiredDrops = 0L
    private var rendered = false
    private var readinessCounters: DecoderCounters? = null
    /**
     * Rendered-buffer count taken as the baseline; collect sets `rendered` only once the counters
     * go past it.
     */
    private var readinessFrames = 0
    private var seeking = false
    /**
     * Deadline in seconds on the same clock as now().
     */
    private var seekUntil = 0.0
    private var lastRate: Double? = null
    private var lastResolution: String? = null
    private var lastLost: Long? = null
    private var lastBuffer: Double? = null

    internal fun receivedBytes(): Long = received.get()
    /**
     * Seconds since boot from elapsedRealtime, not wall time; for example, 12345 ms becomes
     * 12.345.
     */
    private fun now(): Double = SystemClock.elapsedRealtime() / 1000.0
    internal fun providerAccessNotice(): String? = accessFailures.notice(now())
    internal fun repeatedAccessRefusal(): Boolean = accessFailures.repeated(now())

    /**
     * Reschedules itself only while a player is bound, so a tick that is already queued stops
     * after detach clears `player`.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (player != null) {
                collect()
                handler.postDelayed(this, 1_000)
            }
        }
    }

    internal fun interrupted() {
        val current = player ?: return
        // The flag tells the tracker whether this interruption counts: only when playback is
        // wanted, Android is not suppressing it and no seek is in progress.
        stalls.interrupted(current.playWhenReady && current.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE && !seeking, now())
    }

    fun beginMedia(key: String) {
        // With the same key the method returns at once, so rebinding the same media keeps the byte
        // total, drop totals and interruption history.
        if (key == mediaKey) return
        mediaKey = key
        stalls = PlaybackInterruptions()
        accessFailures = PlaybackAccessFailures()
        rate = PlaybackReadRate()
        received.set(0)
        retiredDrops = 0
        lastLost = null
        lastRate = null
        lastResolution = null
        lastBuffer = null
        // Without a bound player both counter references are null, so both baselines fall back to
        // 0.
        counters = player?.videoDecoderCounters
        counters?.ensureUpdated()
        baselineDrops = counters?.droppedBufferCount ?: 0
        readinessCounters = player?.videoDecoderCounters
        readinessCounters?.ensureUpdated()
        readinessFrames = readinessCounters?.renderedOutputBufferCount ?: 0
        rendered = false; seeking = false; failed = false
    }

    fun transferListener(): TransferListener {
        // Incrementing here retires every listener returned before, whichever epoch it held.
        val generation = epoch.incrementAndGet()
        // Only the listener of the current epoch counts bytes; older ones are ignored.
        return object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
                if (epoch.get() == generation) received.addAndGet(bytesTransferred.toLong())
            }
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
        }
    }

    fun bind(active: ExoPlayer, key: String, episodePrefix: String? = null) {
        // Transfers are not invalidated here, so a listener handed out just before bind keeps
        // counting; recovery state in the interruption tracker is kept.
        detach(invalidateTransfers = false, preserveRecovery = true)
        // Bound before beginMedia, so a new key takes this player's decoder counters as baselines.
        player = active
        beginMedia(key)
        stalls.resetReadiness(now(), preserveRecovery = true)
        rendered = false
        // Rate sampling restarts on every bind, even when the key and byte total are unchanged.
        rate = PlaybackReadRate()
        failed = false
        // For file URIs collect skips rate sampling and text() reports local playback.
        local = active.currentMediaItem?.localConfiguration?.uri?.scheme == "file"
        listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Each callback checks identity, so events are ignored once another player has
                // been bound.
                if (player !== active) return
                interrupted()
                failed = true
                // Walks the cause chain to the first HTTP response-code exception; the code is
                // null when there is none, such as a decoder error, and record still gets the
                // error code name.
                val code = generateSequence<Throwable>(error) { it.cause }
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                    .firstOrNull()?.responseCode
                accessFailures.record(code, error.errorCodeName, now())
            }
            override fun onRenderedFirstFrame() { if (player === active) { rendered = true; update() } }
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                if (player !== active) return
                // A transition starts new media, keyed prefix + mediaId, only when a prefix was
                // given and the new item has a non-blank id.
                episodePrefix?.let { prefix ->
                    item?.mediaId?.takeIf(String::isNotBlank)?.let { id -> beginMedia(prefix + id) }
                }
                local = item?.localConfiguration?.uri?.scheme == "file"
            }
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // Seeks hold `seeking` for at least 1.5 s. For example, a seek at 100.0 gives
                // seekUntil 101.5; READY at 100.4 keeps seeking until an update at or after 101.5.
                if (player === active && reason in setOf(Player.DISCONTINUITY_REASON_SEEK, Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT)) {
                    seeking = true
                    seekUntil = now() + 1.5
                }
            }
            override fun onEvents(eventPlayer: Player, events: Player.Events) { if (player === active) update() }
        }
        active.addListener(listener!!)
        collect()
        handler.postDelayed(tick, 1_000)
    }

    private fun update() {
        val current = player ?: return
        // While recovering with no media item, the tracker is not updated at all.
        if (stalls.recovering && current.currentMediaItem == null) return
        if (seeking && current.playbackState == Player.STATE_READY && now() >= seekUntil) seeking = false
        // Buffering counts as waiting. Time is eligible only while playback is wanted, not
        // suppressed and not seeking, and not ENDED or IDLE unless recovering. Frames require a
        // first frame, no error and READY.
        stalls.update(
            waiting = current.playbackState == Player.STATE_BUFFERING,
            eligible = current.playWhenReady && current.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
                !seeking && (stalls.recovering || current.playbackState !in setOf(Player.STATE_ENDED, Player.STATE_IDLE)),
            frames = rendered && !failed && current.playbackState == Player.STATE_READY,
            now = now()
        )
    }

    // Drops of replaced decoder counters are kept so the total survives decoder changes.
    private fun dropped(current: ExoPlayer): Long? {
        // Without decoder counters the last known total is returned unchanged.
        val latest = current.videoDecoderCounters ?: return lastLost
        if (latest !== counters) {
            counters?.let {
                it.ensureUpdated()
                retiredDrops += (it.droppedBufferCount - baselineDrops).coerceAtLeast(0).toLong()
            }
            counters = latest
            baselineDrops = 0
        }
        latest.ensureUpdated()
        // For example: baseline 5 with the old counters at 12 retires 7; new counters at 3 then
        // give 10.
        return retiredDrops + (latest.droppedBufferCount - baselineDrops).coerceAtLeast(0)
    }

    private fun collect() {
        // A new counters object resets the readiness baseline to 0, so its first rendered buffer
        // marks frames as shown.
        player?.videoDecoderCounters?.let {
            it.ensureUpdated()
            if (it !== readinessCounters) {
                readinessCounters = it
                readinessFrames = 0
            }
            if (it.renderedOutputBufferCount > readinessFrames) rendered = true
        }
        update()
        // The tracker gets the cumulative byte total and the time and computes the rate itself.
        if (player != null && !local) lastRate = rate.sample(received.get(), now())
        // Zero sizes are skipped, so the last real resolution stays, and detach does not clear it
        // either.
        player?.videoSize?.takeIf { it.width > 0 && it.height > 0 }?.let {
            lastResolution = "${it.width} × ${it.height}"
        }
        player?.let {
            lastLost = dropped(it)
            // Buffered milliseconds converted to seconds, for example 12500 to 12.5; the value is
            // null when no media item is loaded.
            lastBuffer = it.takeIf {
                stream -> stream.currentMediaItem != null && stream.totalBufferedDuration >= 0
            }?.totalBufferedDuration?.div(1_000.0)
        }
    }

    fun text(): String {
        // Updates first, so the seek flag and the interruption state are current before the report
        // is read.
        update()
        val current = player
        // The order of checks matters: `failed` wins until bind or a new media key clears it, and
        // a pause is reported before a player error.
        val state = when {
            failed -> "Erreur de lecture"
            current == null -> "Lecture arrêtée"
            !current.playWhenReady -> "En pause"
            current.playerError != null -> "Erreur de lecture"
            current.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE -> "Lecture suspendue par Android"
            seeking -> "Déplacement…"
            current.playbackState == Player.STATE_BUFFERING -> "Mise en réserve…"
            current.playbackState == Player.STATE_READY -> "Lecture en cours"
            current.playbackState == Player.STATE_ENDED -> "Lecture terminée"
            else -> "Ouverture…"
        }
        val httpStatus = accessFailures.supportCode()
        val accessNotice = if (httpStatus == null) "" else "\n\nDernière erreur : $httpStatus"
        val rateLabel = when {
            local -> "Lecture locale"
            current == null -> "Non disponible"
            // Two decimals with a French comma, for example 3.456 Mbit/s becomes "3,46".
            lastRate != null -> "${formatDecimal(lastRate!!, 2)} Mbit/s"
            else -> "Mesure en cours…"
        }
        val interruptions = stalls.count
        val stalledTime = formatDecimal(stalls.seconds(now()))
        val lost = lastLost?.toString() ?: "Non disponible"
        val reserve = if (lastBuffer == null) "Non disponible" else "${formatDecimal(lastBuffer!!)} s"
        return "État : $state$accessNotice\n\nDébit reçu : $rateLabel\n" +
            "\nRésolution : ${lastResolution ?: "Non disponible"}" +
            "\n\nInterruptions : $interruptions · $stalledTime s" +
            "\n\nImages perdues : $lost" +
            "\n\nRéserve disponible : $reserve" +
            (if (accessFailures.recentRefusals(now()) > 0) "\n\nRefus HTTP 403 sur 5 min : ${accessFailures.recentRefusals(now())}" else "") +
            (if (accessFailures.repeated(now())) "\n\nLe fournisseur refuse l’accès à plusieurs reprises. Vérifiez les autres écrans en lecture avec cet abonnement et le nombre d’écrans autorisés.\nCode : HTTP 403" else "") +
            "\n\nMesures de la vidéo en cours. Pauses, démarrage et déplacements volontaires exclus des interruptions. Le débit reçu sur les cinq dernières secondes peut être nul quand la réserve est pleine ; il ne mesure pas la vitesse maximale de votre connexion. Les mesures restent sur cette TV et sont remises à zéro à la prochaine vidéo ou chaîne."
    }

    /**
     * Locale.FRANCE gives a decimal comma; 12.5 with the default one digit becomes "12,5".
     */
    private fun formatDecimal(value: Double, fractionDigits: Int = 1): String =
        "%.${fractionDigits}f".format(Locale.FRANCE, value)

    /**
     * By default this retires transfer listeners. lastLost and lastResolution stay for the report,
     * while the buffer and rate are cleared.
     */
    fun detach(invalidateTransfers: Boolean = true, preserveRecovery: Boolean = false) {
        handler.removeCallbacks(tick)
        if (invalidateTransfers) epoch.incrementAndGet()
        stalls.resetReadiness(now(), preserveRecovery = preserveRecovery)
        player?.let { current ->
            lastLost = dropped(current)
            listener?.let(current::removeListener)
        }
        player = null
        listener = null
        lastBuffer = null
        lastRate = null
    }

    /**
     * Builds a dialog whose report refreshes every second until it is dismissed; `closed` runs on
     * dismissal.
     */
    fun show(context: Context, closed: () -> Unit = {}): AlertDialog {
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels, truncating toward zero.
        fun dp(value: Int) = (value * density).toInt()

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(20), dp(24), dp(20))
            background = GradientDrawable().apply {
                setColor(0xFF20252D.toInt()); cornerRadius = dp(16).toFloat()
            }
        }
        content.addView(TextView(context).apply {
            text = "État de la lecture"
            textSize = 22f
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, dp(16))
        })

        val body = TextView(context).apply {
            text = this@PlaybackDiagnostics.text()
            textSize = 17f
            setTextColor(Color.WHITE)
            setPadding(0, 0, dp(12), dp(12))
        }
        val scroll = object : ScrollView(context) {
            // Up and down scroll by half the visible height, at least 48 dp. Their ACTION_UP is
            // consumed, and at an edge the key falls through to the default handling.
            override fun executeKeyEvent(event: KeyEvent): Boolean {
                val direction = when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> -1
                    KeyEvent.KEYCODE_DPAD_DOWN -> 1
                    else -> return super.executeKeyEvent(event)
                }
                if (event.action == KeyEvent.ACTION_UP) return true
                if (event.action == KeyEvent.ACTION_DOWN && canScrollVertically(direction)) {
                    scrollBy(0, direction * (height / 2).coerceAtLeast(dp(48)))
                    return true
                }
                return super.executeKeyEvent(event)
            }
        }.apply {
            id = View.generateViewId()
            tag = "playback-diagnostics-reader"
            isFocusable = true
            isFocusableInTouchMode = true
            // Blocking descendant focus keeps focus on the scroll view, so D-pad keys reach
            // executeKeyEvent.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            addView(body)
        }
        content.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        val close = Button(context).apply {
            id = View.generateViewId(); tag = "playback-diagnostics-close"; text = "Fermer"
            textSize = 16f; isAllCaps = false; minHeight = dp(48); minimumHeight = dp(48)
            setPadding(dp(24), dp(12), dp(24), dp(12)); backgroundTintList = null; stateListAnimator = null
            fun render(focused: Boolean) {
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    setColor(0xFF263032.toInt()); cornerRadius = dp(12).toFloat()
                }.let { TvFocus.surface(this, it, focused) }
            }
            setOnFocusChangeListener { _, focused -> render(focused) }
            render(false)
        }
        content.addView(close, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(12) })
        // Up from the text stays on it, down moves to the button, and down from the button stays
        // there.
        scroll.nextFocusUpId = scroll.id
        scroll.nextFocusDownId = close.id
        close.nextFocusUpId = scroll.id
        close.nextFocusDownId = close.id

        val refreshHandler = Handler(Looper.getMainLooper())
        val dialog = AlertDialog.Builder(context).create()
        close.setOnClickListener { dialog.dismiss() }
        // Refreshes the text every second while the dialog is shown.
        val refresh = object : Runnable {
            override fun run() {
                // Stops once the dialog is no longer showing; dismissal also removes any pending
                // run.
                if (!dialog.isShowing) return
                body.text = this@PlaybackDiagnostics.text()
                refreshHandler.postDelayed(this, 1_000)
            }
        }
        dialog.setOnDismissListener {
            refreshHandler.removeCallbacks(refresh)
            closed()
        }
        dialog.show()
        // Called after show so it replaces the layout AlertDialog installs when first shown.
        dialog.setContentView(content)
        dialog.window?.apply {
            val metrics = context.resources.displayMetrics
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is capped at 680 dp with a 24 dp margin per side; for example, 1920 px at
            // density 2 gives min(1360, 1824) = 1360. Height is 90% of the screen.
            setLayout(
                minOf(dp(680), metrics.widthPixels - dp(48)),
                (metrics.heightPixels * 0.90f).toInt()
            )
        }
        close.requestFocus()
        // The first refresh runs right away, then every second.
        refreshHandler.post(refresh)
        return dialog
    }
}
