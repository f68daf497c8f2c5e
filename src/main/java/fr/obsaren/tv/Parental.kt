/*
 * Guards actions behind a four-digit parental PIN and flags titles as adult content. sensitive()
 * checks a Title's age, category and cleaned name against fixed patterns, and digest() turns a PIN
 * and salt into a PBKDF2 hash. ask runs an action at once when control is off; otherwise it checks
 * the PIN on a worker thread and runs the action on the UI thread. create saves a new PIN and then
 * calls its continuation. settings and block call create first when control is off and then go on
 * to their own dialogs, with every change going through the Store.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Contrôle parental local, protégé par PIN salé et haché avec PBKDF2. */
object Parental {
    /**
     * Removes parenthesised and pipe-delimited groups, e.g. "|fr| histoires sensuelles 2 (vf)"
     * becomes "  histoires sensuelles 2  ", collapses to single spaces and trims to "histoires
     * sensuelles 2".
     */
    private val prefixes = Regex("\\([^)]*\\)|\\|[^|]*\\|")
    private val spaces = Regex("\\s+")
    /**
     * Matches whole words starting with "porn", or "erotique" or "xxx", or "18+" not preceded by a
     * digit, so "18+" matches at the start or after a space while "118+" does not.
     */
    private val explicitCategory = Regex(
        "\\b(porn\\w*|erotique|xxx)\\b|(?:^|[^0-9])18\\+"
    )
    /**
     * Used with matches(), so the whole cleaned name must fit. The patterns are lowercase and the
     * regex is case-sensitive, so only lowercase names can match.
     */
    private val explicitTitle = Regex(
        "^(histoires sensuelles(?: \\d+)?|emmanuelle|365 jours(?: :.*)?|" +
            "cinquante nuances.*|sexplorations)$"
    )
    /**
     * Searched anywhere in the cleaned name, as whole words.
     */
    private val explicitChannel = Regex(
        "\\b(dorcel|brazzers|hustler tv|playboy tv|penthouse tv)\\b"
    )

    /**
     * A title is flagged when any one test holds. Because && binds tighter than ||, the "adult
     * swim" exclusion applies only to the plain "adult" test, so "adult swim xxx" is still caught
     * by the category regex.
     */
    fun sensitive(title: Title): Boolean {
        val category = title.searchCategory
        // Cleaning runs only when a '|' or '(' is present, and plain names are used as they are.
        val name = if (title.searchName.contains('|') || title.searchName.contains('(')) {
            prefixes.replace(title.searchName, " ").replace(spaces, " ").trim()
        } else {
            title.searchName
        }
        return title.minimumAge >= 18 ||
            explicitCategory.containsMatchIn(category) ||
            category.contains("adult") && !category.contains("adult swim") ||
            explicitTitle.matches(name) ||
            explicitChannel.containsMatchIn(name)
    }

    /**
     * Uses 120,000 iterations and a 256-bit key, so the result is 32 bytes, and the same PIN and
     * salt give the same bytes.
     */
    fun digest(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the password characters even when the key factory throws.
            spec.clearPassword()
        }
    }

    /**
     * If parental control is off, the action runs at once with no dialog. Otherwise it runs only
     * after a correct PIN.
     */
    fun ask(activity: Activity, store: Store, action: () -> Unit) {
        if (!store.parentalEnabled()) return action()
        val input = EditText(activity).apply {
            hint = "Code à quatre chiffres"
            inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            isSingleLine = true
        }
        // The buttons get null listeners here and the real handler is attached in onShow. This
        // keeps the dialog open on a bad entry, where the builder's listener would dismiss it.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Code parental")
            .setView(input)
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Valider", null)
            .create()
        // The keyboard's submit action clicks the positive button, so it goes through the same
        // checks. It does nothing before the dialog shows or while a check is running and the
        // button is disabled.
        KeyboardActions.submit(input) {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            if (button != null && button.isEnabled) button.performClick()
        }
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // The lockout is checked first, so while it lasts even a well-formed code is not
                // verified.
                if (store.pinWaitSeconds() > 0) {
                    input.error = "Réessayez dans ${store.pinWaitSeconds()} secondes"
                    return@setOnClickListener
                }
                if (!"[0-9]{4}".toRegex().matches(input.text.toString())) {
                    input.error = "Saisissez quatre chiffres"
                    return@setOnClickListener
                }
                // Disabling the button blocks a second submission while verification runs. The
                // button is enabled again in the UI callback, whatever the result.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                val digits = input.text.toString()
                // verifyPin runs on a worker thread, and its result comes back through
                // runOnUiThread, because views may only be touched on the UI thread.
                Thread {
                    val ok = store.verifyPin(digits)
                    activity.runOnUiThread {
                        // If the activity is finishing, the result is dropped and the action never
                        // runs.
                        if (activity.isFinishing) return@runOnUiThread
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                        if (ok) {
                            val keyboard = activity.getSystemService(
                                Activity.INPUT_METHOD_SERVICE
                            ) as InputMethodManager
                            // The keyboard is hidden through the input's window token while the
                            // dialog is still shown, before dismiss removes that window.
                            keyboard.hideSoftInputFromWindow(input.windowToken, 0)
                            dialog.dismiss()
                            action()
                        } else {
                            // A wrong code clears the field so the user can enter a fresh one.
                            input.text.clear()
                            input.error = "Code incorrect"
                        }
                    }
                }.start()
            }
        }
        dialog.show()
    }

    /** Le PIN est choisi par l'utilisateur ; aucune valeur par défaut n'existe. */
    fun create(
        activity: Activity,
        store: Store,
        done: () -> Unit
    ) {
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 12, 32, 12)
        }
        // Builds a masked numeric field limited to four characters and adds it to the layout, so
        // the fields appear in the order they are created.
        fun input(hint: String) = EditText(activity).apply {
            this.hint = hint
            inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            isSingleLine = true
            layout.addView(this)
        }
        val first = input("Nouveau code à quatre chiffres")
        val repeat = input("Confirmer le code")
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Créer le code parental")
            .setMessage(
                "Conservez ce code : il protège les réglages et les profils " +
                    "sans restriction. Aucun code par défaut."
            )
            .setView(layout)
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Enregistrer", null)
            .create()
        // Next on the first field moves focus to the confirmation field. Other actions return
        // false and keep their default handling.
        first.imeOptions = EditorInfo.IME_ACTION_NEXT
        first.setOnEditorActionListener { _, id, _ ->
            if (id != EditorInfo.IME_ACTION_NEXT) return@setOnEditorActionListener false
            repeat.requestFocus()
            true
        }
        KeyboardActions.submit(repeat) {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            if (button != null && button.isEnabled) button.performClick()
        }
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val pin = first.text.toString()
                // Fails unless the first field has exactly four digits and both fields are equal.
                // Either way, the error is shown on the confirmation field.
                if (!"[0-9]{4}".toRegex().matches(pin) || pin != repeat.text.toString()) {
                    repeat.error = "Les deux codes doivent contenir les mêmes quatre chiffres"
                    return@setOnClickListener
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                // setPin runs on a worker thread. done is called only after it returns and only if
                // the activity is not finishing.
                Thread {
                    store.setPin(pin)
                    activity.runOnUiThread {
                        if (activity.isFinishing) return@runOnUiThread
                        val keyboard = activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE
                        ) as InputMethodManager
                        keyboard.hideSoftInputFromWindow(first.windowToken, 0)
                        dialog.dismiss()
                        done()
                    }
                }.start()
            }
        }
        dialog.show()
    }

    /**
     * When control is off, a PIN is created first and then settings reopens itself, so the menu
     * appears only once a PIN has been set.
     */
    fun settings(activity: Activity, store: Store, done: () -> Unit) {
        if (!store.parentalEnabled()) {
            return create(activity, store) { settings(activity, store, done) }
        }
        val profiles = store.profiles()
        // linkedMapOf keeps insertion order, so a row's index in the choice list matches its
        // position in keys, and elementAt(mode) maps a tapped row back to its key.
        val modes = linkedMapOf(
            "open" to "Sans restriction",
            "safe" to "Masquer les contenus adultes",
            "12" to "Jusqu’à 12 ans (âges renseignés)",
            "16" to "Jusqu’à 16 ans (âges renseignés)",
            "kids" to "Jeunesse uniquement"
        )
        // There is one row per profile, followed by three fixed rows. With 2 profiles, rows 0–1
        // are the profiles, 2 is the block list, 3 changes the code and 4 disables control.
        val labels = profiles.map { "${it.name} · ${modes[store.parentalMode(it.id)]}" } +
            listOf(
                "Titres et catégories bloqués",
                "Changer le code",
                "Désactiver le contrôle parental"
            )
        AlertDialog.Builder(activity)
            .setTitle("Contrôle parental")
            .setItems(labels.toTypedArray()) { _, choice ->
                when {
                    choice < profiles.size -> {
                        // A stored mode that is not among the keys gives indexOf -1, which leaves
                        // no row checked. Tapping a mode saves it at once.
                        AlertDialog.Builder(activity)
                            .setTitle(profiles[choice].name)
                            .setSingleChoiceItems(
                                modes.values.toTypedArray(),
                                modes.keys.indexOf(
                                    store.parentalMode(profiles[choice].id)
                                )
                            ) { dialog, mode ->
                                store.setParentalMode(
                                    profiles[choice].id,
                                    modes.keys.elementAt(mode)
                                )
                                dialog.dismiss()
                                done()
                            }
                            .setNegativeButton("Annuler", null)
                            .show()
                    }
                    choice == profiles.size -> {
                        // Copied to a list so that the index the dialog hands back points to the
                        // same block.
                        val blocks = store.parentalBlocks().toList()
                        if (blocks.isEmpty()) {
                            Toast.makeText(
                                activity,
                                "Aucun blocage manuel. Utilisez « Contrôle parental » " +
                                    "dans une fiche ou l’aperçu d’une chaîne.",
                                Toast.LENGTH_LONG
                            ).show()
                            // This leaves only the click handler, and done is not called on this
                            // path.
                            return@setItems
                        }
                        AlertDialog.Builder(activity)
                            .setTitle("Débloquer un élément")
                            .setItems(blocks.map { store.blockLabel(it) }.toTypedArray()) { _, i ->
                                store.unblock(blocks[i])
                                done()
                            }
                            .setNegativeButton("Fermer", null)
                            .show()
                    }
                    // Changing the code reuses create, which saves the new PIN through setPin.
                    choice == profiles.size + 1 -> create(activity, store, done)
                    else -> {
                        AlertDialog.Builder(activity)
                            .setTitle("Désactiver le contrôle parental ?")
                            .setPositiveButton("Désactiver") { _, _ ->
                                store.disableParental()
                                done()
                            }
                            .setNegativeButton("Annuler", null)
                            .show()
                    }
                }
            }
            .setNegativeButton("Fermer") { _, _ -> done() }
            .show()
    }

    /**
     * If control is off, a PIN is created first and then choose runs. Choose always goes through
     * ask before the block menu opens.
     */
    fun block(activity: Activity, store: Store, title: Title, done: () -> Unit) {
        fun choose() = ask(activity, store) {
            val labels = arrayOf(
                "Ce titre ou cette chaîne",
                "Toute la catégorie · ${title.category}"
            )
            AlertDialog.Builder(activity)
                .setTitle("Bloquer pour les profils protégés")
                .setItems(labels) { _, choice ->
                    store.block(title, choice == 1)
                    done()
                }
                .setNegativeButton("Annuler", null)
                .show()
        }
        if (store.parentalEnabled()) choose() else create(activity, store, ::choose)
    }
}
