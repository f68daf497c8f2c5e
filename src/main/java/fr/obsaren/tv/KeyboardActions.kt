package fr.obsaren.tv

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** Actions Entrée d’un champ texte. */
object KeyboardActions {
    /**
     * Applique [action] au champ et appelle [onSubmit] sur un appui initial d’Entrée physique
     * ou sur une action IME de validation.
     */
    fun submit(field: EditText, action: Int = EditorInfo.IME_ACTION_DONE, onSubmit: () -> Unit) {
        field.imeOptions = action
        field.setOnEditorActionListener { _, actionId, keyEvent ->
            val physicalEnter = keyEvent?.keyCode in setOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER)
            when {
                physicalEnter -> {
                    // Enter release and key repeats are still consumed, so one press submits once.
                    if (keyEvent?.action == KeyEvent.ACTION_DOWN && keyEvent?.repeatCount == 0) onSubmit()
                    true
                }
                // Any other action id returns false and keeps the default handling, such as NEXT
                // moving focus.
                actionId in setOf(
                    EditorInfo.IME_ACTION_DONE,
                    EditorInfo.IME_ACTION_GO,
                    EditorInfo.IME_ACTION_SEARCH,
                    EditorInfo.IME_ACTION_SEND,
                    EditorInfo.IME_ACTION_UNSPECIFIED
                ) -> {
                    onSubmit()
                    true
                }
                else -> false
            }
        }
    }
}
