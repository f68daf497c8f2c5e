/*
 * Builds a TV search dialog entirely in code: a title search and, when allowSmart is set, a smart
 * mode whose wording, hints and example queries follow the scope string. A query goes from the
 * input through submit(), which checks smart access, rejects blank text and, in smart mode, runs
 * through requestAIConsent before onSubmit. The caller then drives the busy state with loading()
 * and showError(); the cancel action also clears it. The smart, busy and keyboardVisible flags are
 * shared by all listeners and decide what may change and whether the extras panel shows. show()
 * displays and lays out the window, and any dismissal calls onCancelRequest and then onClosed.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** TV search dialog: title search by default, with an optional smart mode. */
class SearchDialog(
    private val activity: Activity,
    initialQuery: String,
    initialSmart: Boolean,
    private val scope: String,
    private val allowSmart: Boolean,
    private val onSubmit: (String, Boolean) -> Unit,
    private val onCancelRequest: () -> Unit,
    private val onClosed: () -> Unit,
    private val smartAccess: () -> Boolean? = { true },
    private val onDiscoverPremium: () -> Unit = {},
    private val onRefreshAccess: () -> Unit = {},
    private val requestAIConsent: (() -> Unit) -> Unit = { action -> action() },
) {
    // These ARGB literals exceed Int.MAX_VALUE, so Kotlin types them as Long; toInt() keeps the
    // same bits, opaque alpha included, as the Int colour that views expect.
    private val peach = 0xFFEFA879.toInt()
    private val muted = 0xFFA9B4B4.toInt()
    // Smart mode can only be on when allowSmart is true, so initialSmart = true with allowSmart =
    // false starts in title mode; setMode applies the same rule.
    private var smart = initialSmart && allowSmart
    // Set by loading() and cleared by showError() and cancelRequest(); while it is true, setMode
    // and submit return early and typing leaves the status line in place.
    private var busy = false
    // Written by the inset and layout listeners installed in show(); together with busy, it hides
    // the extras panel so the suggestions never sit under the keyboard.
    private var keyboardVisible = false
    // Mode buttons in fixed order: index 0 is title and index 1 is smart. The list stays empty
    // when allowSmart is false, which is why every lookup uses getOrNull.
    private val choices = mutableListOf<TextView>()

    private val content = box().apply {
        setPadding(24.dp, 18.dp, 24.dp, 20.dp)
        background = background(0xFF152024.toInt())
        tag = "search-surface"
    }
    private val heading = label("Trouvons votre prochaine séance", 27f).apply {
        typeface = Typeface.create("serif", Typeface.NORMAL)
    }
    private val description = label("", 13f, muted).apply { setPadding(0, 12.dp, 0, 10.dp) }
    private val modes = box(horizontal = true).apply {
        setPadding(2.dp, 2.dp, 2.dp, 2.dp)
        clipChildren = false
        clipToPadding = false
    }
    private val extras = box().apply { setPadding(0, 18.dp, 0, 0) }
    private val status = label("", 13f, peach).apply {
        tag = "search-status"
        visibility = View.GONE
        setPadding(0, 12.dp, 0, 4.dp)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    // An indeterminate horizontal bar, shown only between loading() and the end of the request.
    private val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        isIndeterminate = true
        visibility = View.GONE
        tag = "search-progress"
    }
    private val input = EditText(activity).apply {
        id = View.generateViewId()
        tag = "search-input"
        setText(initialQuery)
        setSingleLine(true)
        textSize = 17f
        setTextColor(android.graphics.Color.WHITE)
        setHintTextColor(muted)
        setPadding(16.dp, 10.dp, 16.dp, 10.dp)
        // The input is capped at 500 characters, so neither typing nor setText can store a longer
        // query.
        filters = arrayOf(InputFilter.LengthFilter(500))
        background = background(0xFF0C1316.toInt())
        setSelectAllOnFocus(false)
        // The background is rebuilt on each focus change so the focused look follows the field.
        // The dialog property is declared later, but it is read only inside the posted callback,
        // which runs after construction.
        setOnFocusChangeListener { view, hasFocus ->
            setBackground(TvFocus.surface(view, background(0xFF0C1316.toInt()), hasFocus))
            if (hasFocus) {
                // Show the keyboard once focus settles, unless the dialog
                // was closed or a search is running meanwhile.
                view.post {
                    if (view.hasFocus() && dialog.isShowing && !busy) {
                        val manager =
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            }
        }
    }
    // The four actions share the helpers below. cancel and fallback start hidden and appear only
    // around a running or failed search.
    private val submit = action("Rechercher", "search-submit", primary = true) { submit() }
    private val clear = action("Effacer", "search-clear") { input.setText(""); status.visibility = View.GONE; input.requestFocus() }
    private val cancel = action("Annuler la recherche", "search-cancel-request") { cancelRequest() }.apply { visibility = View.GONE }
    // Switches to title mode and resubmits the same text. It is shown only after showError() has
    // cleared busy, so setMode is not skipped here.
    private val fallback = action("Essayer par titre", "search-fallback") {
        setMode(smart = false)
        submit()
    }.apply { visibility = View.GONE }
    // The dialog is created as soon as the object is built, but it appears only after show().
    val dialog: AlertDialog = AlertDialog.Builder(activity).setView(content).create()

    init {
        // Header row: the scope label and the heading share weight 1 and fill the free width, and
        // the close button sits at the right end.
        content.addView(box(horizontal = true).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(box().apply {
                addView(label("RECHERCHE  ·  $scope", 10f, peach).apply {
                    letterSpacing = 0.14f
                    setPadding(0, 0, 0, 7.dp)
                })
                addView(heading)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(action("Fermer", "search-close") { dialog.dismiss() })
        })
        if (allowSmart) {
            // The Boolean in each pair is the smart flag, and the order puts title at index 0 and
            // smart at index 1, which styleModes and all getOrNull lookups rely on.
            listOf("Par titre" to false, "✧  Selon vos envies" to true).forEach { (labelText, value) ->
                val choice = action(
                    labelText,
                    if (value) "search-mode-smart" else "search-mode-title",
                ) { setMode(value) }
                // Focusing a mode choice selects that mode right away.
                choice.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        hideKeyboard()
                        setMode(smart = value)
                    } else {
                        // When focus leaves, the choices are restyled so the old button drops its
                        // focused look but keeps its selected colours.
                        styleModes()
                    }
                }
                // Both choices get equal width through weight 1, with an 8dp gap after the title
                // choice only.
                modes.addView(choice, LinearLayout.LayoutParams(
                    0, 48.dp, 1f,
                ).apply { rightMargin = if (value) 0 else 8.dp })
                choices += choice
            }
            content.addView(modes, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 18.dp })
        }
        content.addView(description)
        content.addView(box(horizontal = true).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(input, LinearLayout.LayoutParams(0, 50.dp, 1f))
            addView(submit, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                50.dp,
            ).apply { leftMargin = 10.dp })
            addView(clear, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                50.dp,
            ).apply { leftMargin = 8.dp })
        })
        content.addView(progress, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            3.dp,
        ).apply { topMargin = 10.dp })
        content.addView(status)
        content.addView(box(horizontal = true).apply {
            addView(cancel)
            addView(fallback)
        })
        content.addView(extras)

        // Editing the query hides a stale validation or error message and the fallback button.
        // During a search they are kept, so the loading message stays visible.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                if (!busy) {
                    status.visibility = View.GONE
                    fallback.visibility = View.GONE
                }
            }

            override fun afterTextChanged(text: Editable?) = Unit
        })
        KeyboardActions.submit(input, EditorInfo.IME_ACTION_SEARCH) { submit() }
        // D-pad links make left and right move between input, submit and clear in that order.
        input.nextFocusRightId = submit.id
        submit.nextFocusLeftId = input.id
        submit.nextFocusRightId = clear.id
        clear.nextFocusLeftId = submit.id
        // Up from the input goes to the selected mode choice. With no choices it points at the
        // input itself, so up stays put. updateMode re-points this link after each mode change.
        val initialChoice = choices.getOrNull(if (smart) 1 else 0)
        input.nextFocusUpId = initialChoice?.id ?: input.id
        choices.forEach { it.nextFocusDownId = input.id }
        // The side links are set only when both mode choices exist.
        if (choices.size == 2) {
            choices[0].nextFocusRightId = choices[1].id
            choices[1].nextFocusLeftId = choices[0].id
        }
        // This first call replaces the placeholder heading and fills the description, hint, button
        // label and extras for the starting mode.
        updateMode()
        // This runs on every dismissal, from the close button or the system back action.
        dialog.setOnDismissListener {
            hideKeyboard()
            onCancelRequest()
            onClosed()
        }
    }

    // Converts dp to pixels by multiplying by the density and truncating; for example, 20.dp at
    // density 2.625 gives 52.5, which becomes 52.
    private val Int.dp: Int get() = (this * activity.resources.displayMetrics.density).toInt()
    private fun box(horizontal: Boolean = false) = LinearLayout(activity).apply { orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
    private fun label(value: String, size: Float, color: Int = android.graphics.Color.WHITE) =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(color)
            includeFontPadding = false
        }

    // The default stroke colour has alpha 0x30, so it draws a faint border.
    private fun background(color: Int, stroke: Int = 0x304E6065) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = 12.dp.toFloat()
            setStroke(1.dp, stroke)
        }

    // Builds a focusable, clickable text button. A primary button uses dark text on a peach fill,
    // and others use white text on a dark fill.
    private fun action(
        value: String,
        tagName: String,
        primary: Boolean = false,
        click: () -> Unit,
    ) = label(
        value,
        14f,
        if (primary) 0xFF171B1C.toInt() else android.graphics.Color.WHITE,
    ).apply {
        id = View.generateViewId()
        tag = tagName
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        gravity = Gravity.CENTER
        minHeight = 44.dp
        setPadding(16.dp, 10.dp, 16.dp, 10.dp)
        styleAction(this, primary, false)
        setOnFocusChangeListener { _, hasFocus -> styleAction(this, primary, hasFocus) }
        setOnClickListener { click() }
    }

    // A primary button keeps its peach fill whether focused or not; other buttons lighten slightly
    // when focused.
    private fun styleAction(view: TextView, primary: Boolean, focused: Boolean) {
        view.background = TvFocus.surface(
            view,
            background(if (primary) peach else if (focused) 0xFF263032.toInt() else 0xFF222D31.toInt()),
            focused,
        )
    }

    // A choice is selected when smart equals (index == 1). With smart true, only index 1 is
    // selected. The content description appends the selected state for screen readers.
    private fun styleModes() {
        choices.forEachIndexed { index, button ->
            val selected = smart == (index == 1)
            button.isSelected = selected
            button.setTextColor(if (selected) peach else muted)
            button.background = TvFocus.surface(
                button,
                background(if (selected) 0xFF332B27.toInt() else 0xFF1B272B.toInt(), if (selected) peach else 0x304E6065),
                button.hasFocus(),
            )
            button.contentDescription = "${button.text}${if (selected) ", sélectionné" else ""}"
        }
    }

    // Ignored while a search is running. Otherwise it clears the old message and fallback, and
    // then rebuilds the texts and extras.
    private fun setMode(smart: Boolean) {
        if (busy) return
        this.smart = smart && allowSmart
        status.visibility = View.GONE
        fallback.visibility = View.GONE
        updateMode()
    }

    // Lets the caller re-run updateMode after the access state changes, so the prompt in the
    // extras panel reflects the latest smartAccess() result.
    fun refreshAccess() = updateMode()

    // Every call rebuilds the extras panel from scratch with removeAllViews, so any focus inside
    // it is lost and new example buttons are created.
    private fun updateMode() {
        styleModes()
        // The branches are checked in order, so the Replay scope wins over allowSmart.
        heading.text = when {
            scope == "Replay" -> "Quelle émission cherchez-vous ?"
            allowSmart -> "Trouvons votre prochaine séance"
            else -> "Quel titre ou quelle chaîne cherchez-vous ?"
        }
        description.text = when {
            scope == "Replay" && smart -> "Décrivez une envie : émissions et éditions disponibles dans vos guides."
            scope == "Replay" -> "Retrouvez les éditions disponibles, par exemple L’amour est dans le pré."
            smart -> "Décrivez une envie : la recherche intelligente vous propose des titres de votre catalogue."
            allowSmart -> "Vous avez un nom en tête ? Retrouvez-le directement dans votre catalogue."
            else -> "Retrouvez un film, une série ou une chaîne dans votre catalogue."
        }
        // Smart mode wins over the Films and Séries branches: with scope Films and smart on, the
        // hint is the mood hint. The last two branches give the same text.
        input.hint = when {
            scope == "Replay" && smart -> "Un sujet, une émission, le dernier JT…"
            scope == "Replay" -> "Nom d’une émission…"
            smart -> "Une ambiance, un acteur, une histoire…"
            scope == "Films" -> "Nom d’un film…"
            scope == "Séries" -> "Nom d’une série…"
            allowSmart -> "Nom d’un film, d’une série ou d’une chaîne…"
            else -> "Nom d’un film, d’une série ou d’une chaîne…"
        }
        submit.text = if (smart) "Trouver des idées  ✧" else "Rechercher"
        extras.removeAllViews()
        if (smart) {
            // Access is null-aware: false shows an upgrade prompt and null shows a
            // retry-verification prompt. The examples below are added in both cases, and also when
            // access is true.
            val hasAccess = smartAccess()
            if (hasAccess != true) {
                extras.addView(label(
                    if (hasAccess == false) {
                        "Passez à Obsaren Premium pour rechercher films, séries et replays avec vos propres mots."
                    } else {
                        "Votre offre ne peut pas être vérifiée. Réessayez avec une connexion Internet."
                    },
                    14f, peach,
                ).apply { setPadding(0, 8.dp, 0, 8.dp) })
                extras.addView(action(
                    if (hasAccess == false) "Découvrir Premium" else "Actualiser mon statut",
                    "search-subscription",
                    primary = true,
                ) { if (hasAccess == false) onDiscoverPremium() else onRefreshAccess() })
            }
            extras.addView(label("UNE IDÉE POUR COMMENCER", 10f, muted).apply {
                letterSpacing = 0.12f
                setPadding(0, 0, 0, 9.dp)
            })
            extras.addView(box(horizontal = true).apply {
                // The example queries depend on the scope, and any scope not listed gets the
                // general list.
                val examples = when (scope) {
                    "Replay" -> listOf(
                        "Une émission sur l’immobilier",
                        "Un documentaire sur les animaux",
                        "Le dernier JT de TF1",
                    )
                    "Kids" -> listOf(
                        "Une aventure à regarder en famille",
                        "Des animaux qui parlent",
                        "Un dessin animé drôle",
                    )
                    "Séries" -> listOf(
                        "Dans l’esprit de Yellowstone",
                        "Une série policière nordique",
                        "Une comédie à regarder ce soir",
                    )
                    else -> listOf(
                        "Un thriller plein de suspense",
                        "De la science-fiction avec Tom Cruise",
                        "Une comédie pour toute la famille",
                    )
                }
                // Choosing an example fills the input, puts the cursor at the end and moves focus
                // to submit without searching, so the user can still edit it.
                examples.forEachIndexed { index, example ->
                    addView(action(example, "search-example-$index") {
                        input.setText(example)
                        input.setSelection(input.length())
                        status.visibility = View.GONE
                        submit.requestFocus()
                    }.apply {
                        textSize = 13f
                        gravity = Gravity.CENTER_VERTICAL
                        // Up from an example leads back to the search field.
                        nextFocusUpId = input.id
                    }, LinearLayout.LayoutParams(0, 60.dp, 1f).apply {
                        // Only the first two of the three examples get a right margin, so the row
                        // ends flush.
                        rightMargin = if (index < 2) 8.dp else 0
                    })
                }
            })
            extras.addView(label(
                "Choisissez un exemple, personnalisez-le, puis lancez la recherche.",
                11f,
                muted,
            ).apply { setPadding(0, 9.dp, 0, 0) })
        } else if (allowSmart) {
            // In title mode with smart allowed, this shortcut switches to smart mode and moves
            // focus to the smart choice, which is the last element of choices.
            extras.addView(action(
                "✧  Pas de titre en tête ? Explorez selon vos envies",
                "search-discover",
            ) {
                setMode(smart = true)
                choices.last().requestFocus()
            }.apply { gravity = Gravity.CENTER_VERTICAL })
        }
        // The panel stays hidden while the keyboard is up or a search is running, even right after
        // a rebuild.
        extras.visibility = if (keyboardVisible || busy) View.GONE else View.VISIBLE
        val focusedChoice = choices.getOrNull(if (smart) 1 else 0)
        input.nextFocusUpId = focusedChoice?.id ?: input.id
    }

    // The checks run in order: busy, then smart access, then empty text. A user without access in
    // smart mode gets the access action even with a typed query.
    private fun submit() {
        if (busy) return
        if (smart && smartAccess() != true) {
            hideKeyboard()
            if (smartAccess() == false) onDiscoverPremium() else onRefreshAccess()
            return
        }
        // The text is trimmed, so a query of only spaces counts as empty and shows the prompt
        // instead of submitting.
        val query = input.text.toString().trim()
        if (query.isEmpty()) {
            status.text = if (smart) "Décrivez votre envie pour commencer." else "Entrez un titre pour commencer."
            status.visibility = View.VISIBLE
            input.requestFocus()
            return
        }
        hideKeyboard()
        // The consent callback may run the action later, so the guard checks again that the dialog
        // is open, smart mode is still on and nothing is running.
        if (smart) requestAIConsent {
            // Submit only if the dialog is still open, in smart mode and idle.
            if (dialog.isShowing && smart && !busy) onSubmit(query, true)
        }
        else onSubmit(query, false)
    }

    // Uses the input's window token; every view here shares the dialog window, so this works
    // whichever view has focus.
    private fun hideKeyboard() {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(input.windowToken, 0)
    }

    // The mode choices are dimmed to 0.5 and submit to 0.45, while clear only changes its enabled
    // state. The cancel and fallback buttons are left untouched.
    private fun enableEditing(enabled: Boolean) {
        input.isEnabled = enabled
        submit.isEnabled = enabled
        clear.isEnabled = enabled
        choices.forEach {
            it.isEnabled = enabled
            it.alpha = if (enabled) 1f else 0.5f
        }
        submit.alpha = if (enabled) 1f else 0.45f
    }

    // Called by the caller once a request starts. Focus moves to the newly shown cancel button so
    // that a D-pad user can stop the search at once.
    fun loading() {
        busy = true
        enableEditing(false)
        extras.visibility = View.GONE
        fallback.visibility = View.GONE
        status.text = "Nous cherchons les titres qui correspondent à votre envie…"
        status.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        cancel.visibility = View.VISIBLE
        cancel.requestFocus()
    }

    // Ends the busy state and re-enables editing. Fallback appears only in smart mode, offering a
    // title search instead. The Réessayer label stays until the next updateMode.
    fun showError(message: String) {
        busy = false
        enableEditing(true)
        // The suggestions hidden by `loading` come back unless the keyboard is up.
        extras.visibility = if (keyboardVisible || busy) View.GONE else View.VISIBLE
        progress.visibility = View.GONE
        cancel.visibility = View.GONE
        status.text = message
        status.visibility = View.VISIBLE
        // In title mode, fallback stays hidden because it would repeat the same search.
        fallback.visibility = if (smart) View.VISIBLE else View.GONE
        submit.text = "Réessayer"
        submit.requestFocus()
    }

    // Notifies the caller first, then restores the idle state. updateMode restores the submit
    // label and the extras that loading() had hidden.
    private fun cancelRequest() {
        onCancelRequest()
        busy = false
        enableEditing(true)
        progress.visibility = View.GONE
        cancel.visibility = View.GONE
        status.text = "Recherche annulée. Vous pouvez modifier votre envie."
        status.visibility = View.VISIBLE
        updateMode()
        submit.requestFocus()
    }

    // Window settings are applied after show(). The activity's system UI flags are copied so the
    // dialog matches the screen mode, and the transparent window background lets the rounded
    // content surface show.
    fun show(): AlertDialog {
        dialog.show()
        dialog.window?.apply {
            decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            attributes = attributes.apply {
                y = 20.dp
                dimAmount = 0.82f
            }
            // The width is 88 percent of the screen: for example, 1920 pixels gives 1689.6, which
            // becomes 1689.
            setLayout((activity.resources.displayMetrics.widthPixels * 0.88f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            // The keyboard starts hidden, and ADJUST_NOTHING stops the dialog from resizing when
            // it opens.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later, this listener tracks the IME inset directly.
                decorView.setOnApplyWindowInsetsListener { _, insets ->
                    keyboardVisible = insets.isVisible(WindowInsets.Type.ime())
                    extras.visibility = if (keyboardVisible || busy) View.GONE else View.VISIBLE
                    insets
                }
            }
            // The layout check catches changes the inset listener misses. Before API 30, the
            // keyboard counts as visible when the visible frame ends more than 120dp above the
            // screen bottom; for example, at density 2 with a height of 1080 and a bottom of 600,
            // 480 > 240 means visible.
            decorView.viewTreeObserver.addOnGlobalLayoutListener {
                val visibleFrame = android.graphics.Rect()
                decorView.getWindowVisibleDisplayFrame(visibleFrame)
                val nowVisible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    decorView.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true
                } else activity.resources.displayMetrics.heightPixels - visibleFrame.bottom > 120.dp
                if (nowVisible != keyboardVisible) {
                    keyboardVisible = nowVisible
                    extras.visibility = if (nowVisible || busy) View.GONE else View.VISIBLE
                }
            }
        }
        (choices.getOrNull(if (smart) 1 else 0) ?: input).requestFocus()
        return dialog
    }
}
