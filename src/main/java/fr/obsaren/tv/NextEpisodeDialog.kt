/*
 * Shows an up-next dialog for the following episode with play and cancel buttons and, when
 * automatic, a 10-second countdown that starts it. show builds the views and stores the play
 * callback, the allowed check and the view references in fields; the tick runnable repeats on the
 * main looper until the deadline clears or passes. At zero it plays only if the dialog window has
 * focus and allowed() returns true, otherwise it cancels the countdown. Closing the dialog runs
 * the dismiss listener, which clears the shared state and calls onClosed.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.max

class NextEpisodeDialog(
    private val activity: Activity,
    private val onClosed: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())

    private var dialog: AlertDialog? = null

    private var playAction: (() -> Unit)? = null

    private var automaticAllowed: (() -> Boolean)? = null

    /**
     * Countdown end in elapsedRealtime milliseconds; null whenever no countdown runs, which also
     * stops tick and makes the cancel button close instead of cancel.
     */
    private var deadline: Long? = null

    /**
     * Set only when a running countdown is cancelled, so the cancelled message never appears for a
     * manual dialog.
     */
    private var cancelled = false

    private var status: TextView? = null

    private var cancelButton: Button? = null

    private var art: Art? = null

    private val tick =
        object : Runnable {
            override fun run() {
                // A cleared deadline ends the loop without rescheduling.
                val scheduledAt = deadline ?: return
                val remainingMs = max(scheduledAt - SystemClock.elapsedRealtime(), 0L)
                // Rounds up so the label counts 10 down to 1: 9_001 ms remaining shows 10 s, 1 ms
                // shows 1 s, and only 0 ms reaches the play branch.
                val seconds = ceil(remainingMs / 1000.0).toInt()

                if (seconds == 0) {
                    // Automatic play also needs the dialog window to hold focus, so the countdown
                    // is cancelled rather than played when something else has focus or allowed()
                    // is false.
                    val screenReadyForProgrammaticPlay =
                        dialog?.window?.decorView?.hasWindowFocus() == true &&
                            automaticAllowed?.invoke() == true
                    if (screenReadyForProgrammaticPlay) playNow() else cancelAutomatic()
                    return
                }

                status?.text = "Lecture dans $seconds s"
                // Polling every 200 ms keeps the label within 200 ms of each second boundary.
                handler.postDelayed(this, 200)
            }
        }

    fun show(
        title: Title,
        next: Episode,
        automatic: Boolean,
        allowed: () -> Boolean,
        play: () -> Unit,
    ) {
        // Closes any previous dialog and its artwork before the fields are reused.
        dismiss(); art?.close(); art = null
        playAction = play
        automaticAllowed = allowed
        cancelled = false

        val root =
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(28), dp(24), dp(28), dp(24))
                setBackgroundColor(Color.rgb(18, 25, 27))
            }
        val image =
            ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.rgb(39, 49, 51))
                setImageResource(android.R.drawable.ic_media_play)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        root.addView(
            image,
            LinearLayout.LayoutParams(dp(100), dp(150)).apply { marginEnd = dp(24) },
        )

        val content =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text("À suivre", 14f, Color.LTGRAY))
                // Falls back to the show's title when the episode has no name.
                addView(
                    text(
                        next.name.ifBlank { title.name },
                        21f,
                        Color.WHITE,
                    ).apply { maxLines = 2 },
                )
                addView(text("Saison ${next.season} · Épisode ${next.number}", 16f, Color.LTGRAY))
                addView(
                    text("Lancez le suivant quand vous le souhaitez.", 14f, Color.LTGRAY)
                        .also { status = it },
                )

                val actions =
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                    }
                val playButton =
                    Button(activity).apply {
                        text = "Lire maintenant"
                        tag = "next-episode-play"
                        setOnClickListener { playNow() }
                    }
                val cancelButton =
                    Button(activity).apply {
                        text = if (automatic) "Annuler" else "Fermer"
                        tag = "next-episode-cancel"
                        // While counting down this button only stops the countdown and the dialog
                        // stays open; otherwise it closes the dialog.
                        setOnClickListener { if (deadline != null) cancelAutomatic() else dismiss() }
                    }
                this@NextEpisodeDialog.cancelButton = cancelButton
                actions.addView(playButton)
                actions.addView(cancelButton)
                addView(actions)
            }
        root.addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        dialog =
            AlertDialog.Builder(activity)
                .setView(root)
                .create()
                .apply {
                    setOnDismissListener {
                        // Ignores a dismiss callback from a replaced dialog so it cannot clear the
                        // state of, or report closing for, the dialog that replaced it.
                        if (this@NextEpisodeDialog.dialog !== this) return@setOnDismissListener
                        handler.removeCallbacks(tick)
                        deadline = null
                        playAction = null
                        automaticAllowed = null
                        art?.close()
                        art = null
                        status = null
                        this@NextEpisodeDialog.cancelButton = null
                        dialog = null
                        onClosed()
                    }
                    setOnCancelListener { cancelAutomatic() }
                    // Back is consumed on both down and up but closes only on up, so one press
                    // closes once.
                    setOnKeyListener { _, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.action == KeyEvent.ACTION_UP) this@NextEpisodeDialog.dismiss()
                            true
                        } else {
                            false
                        }
                    }
                    show()
                    // Width is the smaller of 660 dp and screen width less 40 dp, e.g. at density
                    // 2 on a 1920 px screen min(1320, 1840) = 1320 px.
                    window?.setLayout(
                        minOf(dp(660), activity.resources.displayMetrics.widthPixels - dp(40)),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                }
        root.findViewWithTag<Button>("next-episode-play")?.requestFocus()

        // Without a poster the placeholder play icon stays.
        if (title.poster.isNotBlank()) {
            art = Art().also { it.load(image, title.poster) }
        }

        if (automatic) {
            deadline = SystemClock.elapsedRealtime() + 10_000
            tick.run()
        }
    }

    fun cancelAutomatic() {
        if (deadline != null) cancelled = true
        deadline = null
        handler.removeCallbacks(tick)
        if (cancelled) status?.text = "Lecture automatique annulée"
        cancelButton?.text = "Fermer"
    }

    private fun playNow() {
        // Taken before dismiss, which clears playAction, and run only after the dialog is closed.
        val action = playAction
        playAction = null
        dismiss()
        action?.invoke()
    }

    fun dismiss() {
        cancelAutomatic()
        playAction = null
        dialog?.dismiss()
    }

    /**
     * Truncates, e.g. 28 dp at density 1.5 gives 42 px.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    private fun text(
        value: String,
        size: Float,
        color: Int = Color.WHITE,
    ): TextView =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            setPadding(0, 0, 0, dp(10))
        }
}
