/*
 * Shows the playback settings as a chain of Android dialogs: a main menu listing the current
 * values, sub-dialogs that pick a duration, an advance mode or a reset, and a scrollable help
 * panel. Each sub-dialog calls show again whether it is confirmed or cancelled. show reloads
 * PlaybackPreferences every time, so the menu labels reflect what was just saved. Changes go
 * straight to store.prefs through PlaybackPreferences.save, reset or a direct edit, and nothing is
 * kept between dialogs except the prefs snapshot each menu captures.
 */
package fr.obsaren.tv

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object PlaybackPreferencesScreen {
    fun show(context: Context, store: Store) {
        val prefs = PlaybackPreferences.load(store)
        // A buffer row reads Automatique when its key is absent, even though prefs then holds the
        // VOD profile values, because only a stored key counts as a manual choice.
        val items = arrayOf(
            "Préchargement · ${if (PlaybackPreferences.hasCustomStartup(store)) PlaybackPreferences.seconds(prefs.startupMs) else "Automatique"}",
            "Tampon maximal · ${if (store.prefs.contains("playbackMaximumMs")) PlaybackPreferences.seconds(prefs.maximumMs) else "Automatique"}",
            "Enchaînement · ${prefs.advance.label}",
            "Rétablir les réglages de lecture",
        )
        AlertDialog.Builder(context)
            .setTitle("Lecture · assistance automatique")
            .setItems(items) { _, which ->
                when (which) {
                    // Goes through normalized, so a new startup above the stored maximum raises
                    // the maximum too. save then stores both buffer keys, which makes the maximum
                    // custom as well.
                    0 -> pick(
                        context, store, "Préchargement", PlaybackPreferences.startupChoices,
                        prefs.startupMs,
                    ) { value ->
                        PlaybackPreferences.normalized(value, prefs.maximumMs, prefs.advance).save(store)
                    }

                    1 -> pick(
                        context, store, "Tampon maximal",
                        PlaybackPreferences.maximumChoices.filter { it >= prefs.startupMs },
                        prefs.maximumMs,
                    ) { value ->
                        PlaybackPreferences.normalized(prefs.startupMs, value, prefs.advance).save(store)
                    }

                    2 -> {
                        val labels = EpisodeAdvance.entries.map { it.label }
                        AlertDialog.Builder(context)
                            .setTitle("Enchaînement des épisodes")
                            .setSingleChoiceItems(labels.toTypedArray(), prefs.advance.ordinal) { dialog, index ->
                                store.prefs.edit()
                                    .putString("playbackAdvance", EpisodeAdvance.entries[index].name)
                                    .apply()
                                dialog.dismiss()
                                show(context, store)
                            }
                            .setNegativeButton("Annuler") { _, _ -> show(context, store) }
                            .show()
                    }

                    // The reset happens only on confirmation, and both buttons return to the main
                    // menu.
                    3 -> AlertDialog.Builder(context)
                        .setTitle("Rétablir les réglages de lecture ?")
                        .setMessage("Tampon automatique selon le contenu et enchaînement de toute la série.")
                        .setPositiveButton("Rétablir") { _, _ ->
                            PlaybackPreferences.reset(store)
                            show(context, store)
                        }
                        .setNegativeButton("Annuler") { _, _ -> show(context, store) }
                        .show()

                    else -> Unit
                }
            }
            .setNeutralButton("Comprendre les réglages") { _, _ -> explain(context, store) }
            .setNegativeButton("Fermer", null)
            .show()
    }

    /**
     * Shows a single-choice list of durations. Tapping one passes it to onValue, closes the list
     * and reopens the main menu, while Annuler reopens the menu without saving. If selected is not
     * among the choices, indexOf gives -1 and no item is checked.
     */
    private fun pick(
        context: Context,
        store: Store,
        title: String,
        choices: List<Int>,
        selected: Int,
        onValue: (Int) -> Unit,
    ) {
        val labels = choices.map { PlaybackPreferences.seconds(it) }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(labels, choices.indexOf(selected)) { dialog, index ->
                onValue(choices[index])
                dialog.dismiss()
                show(context, store)
            }
            .setNegativeButton("Annuler") { _, _ -> show(context, store) }
            .show()
    }

    /** Affiche l'aide sur le préchargement et le tampon. */
    private fun explain(context: Context, store: Store) {
        // The rounded dark panel is drawn by the content itself, and the window's own background
        // is made transparent when the dialog shows.
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(24), context.dp(20), context.dp(24), context.dp(20))
            background = GradientDrawable().apply {
                setColor(0xFF202B30.toInt())
                cornerRadius = context.dp(16).toFloat()
            }
        }
        root.addView(TextView(context).apply {
            text = "Préchargement et tampon"
            textSize = 24f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, context.dp(16))
        })
        val helpText = TextView(context).apply {
            tag = "playback-help-text"
            text = """
                En mode automatique, Obsaren adapte le tampon au direct ou aux films, séries et replay. Un choix manuel reste prioritaire pour toutes les lectures. Rétablir les réglages de lecture réactive le mode automatique.

                Obsaren essaie de reprendre la lecture en cas de coupure et peut renforcer temporairement la réserve si elle se vide. Les réglages habituels reviennent à la fin ou à la fermeture de la vidéo. Vos choix restent conservés.

                Le préchargement fixe la réserve avant de démarrer ou reprendre une lecture. Une valeur élevée augmente l’attente et le retard du direct.

                Le tampon maximal fixe la réserve cible pendant la lecture, selon le flux et la mémoire disponible. Il ne compense pas un débit durablement insuffisant.

                Les réglages du tampon s’appliquent à la prochaine vidéo ou chaîne. L’enchaînement automatique ne limite pas les boutons Précédent et Suivant. Ces réglages de lecture sont conservés uniquement sur cette TV.
            """.trimIndent()
            textSize = 18f
            setTextColor(Color.WHITE)
            setLineSpacing(context.dp(4).toFloat(), 1f)
            setPadding(context.dp(12), context.dp(8), context.dp(16), context.dp(12))
        }
        // D-pad up and down scroll by half the visible height, at least 48 dp, while the text can
        // still move in that direction; for example, a reader 600 px tall moves 300 px per press.
        // At either end the key goes to the default ScrollView handling. Key releases for these
        // two keys are consumed, so only presses scroll.
        val reader = object : ScrollView(context) {
            override fun executeKeyEvent(event: KeyEvent): Boolean {
                val direction = when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> -1
                    KeyEvent.KEYCODE_DPAD_DOWN -> 1
                    else -> return super.executeKeyEvent(event)
                }
                if (event.action == KeyEvent.ACTION_UP) return true
                if (event.action != KeyEvent.ACTION_DOWN) return super.executeKeyEvent(event)
                return if (canScrollVertically(direction)) {
                    scrollBy(0, direction * (height / 2).coerceAtLeast(context.dp(48)))
                    true
                } else {
                    super.executeKeyEvent(event)
                }
            }
        }.apply {
            id = View.generateViewId()
            tag = "playback-help-reader"
            isFocusable = true
            isFocusableInTouchMode = true
            // The reader itself takes focus instead of the text, so D-pad keys reach
            // executeKeyEvent above.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            addView(helpText)
        }
        // A zero height with weight 1 lets the reader fill the space left after the title and
        // button, which keeps Revenir on screen however long the text is.
        root.addView(reader, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        val done = Button(context).apply {
            id = View.generateViewId()
            tag = "playback-help-back"
            text = "Revenir"
            textSize = 16f
            isAllCaps = false
            setPadding(context.dp(24), context.dp(12), context.dp(24), context.dp(12))
            minHeight = context.dp(48)
            minimumHeight = context.dp(48)
        }
        root.addView(done, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = context.dp(16) })
        // Pressing up on the reader keeps focus on it, and pressing down reaches Revenir. Pressing
        // up on Revenir returns focus to the reader.
        reader.nextFocusUpId = reader.id
        reader.nextFocusDownId = done.id
        done.nextFocusUpId = reader.id
        val dialog = AlertDialog.Builder(context).create()
        // Zero spacing leaves the panel's own padding as the only inset.
        dialog.setView(root, 0, 0, 0, 0)
        done.setOnClickListener {
            dialog.dismiss()
            show(context, store)
        }
        // Sizing and focus wait for the show listener, when the window exists. The window is set
        // to 84% of the screen width and 90% of its height, and the reader then gets focus so the
        // first D-pad press scrolls.
        dialog.setOnShowListener {
            val metrics = context.resources.displayMetrics
            dialog.window?.run {
                setLayout((metrics.widthPixels * 0.84f).toInt(), (metrics.heightPixels * 0.9f).toInt())
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            reader.requestFocus()
        }
        dialog.show()
    }
}

/**
 * Converts dp to pixels with the screen density and truncates the result; for example, 24 dp at
 * density 1.5 gives 36 px.
 */
private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
