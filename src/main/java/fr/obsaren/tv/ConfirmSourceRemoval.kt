/*
 * Packs a confirm-dialog action's arguments into a no-argument function; invoking it passes all
 * seven unchanged to MainActivity.confirmDialogAction and returns its result.
 */
package fr.obsaren.tv

import android.app.AlertDialog

class ConfirmSourceRemoval(
    private val activity: MainActivity,
    private val name: String,
    private val id: String,
    private val epoch: Long,
    private val label: String,
    private val detail: String,
    private val dialog: AlertDialog
) : () -> Any? {

    override fun invoke(): Any? {
        return MainActivity.confirmDialogAction(activity, name, id, epoch, label, detail, dialog)
    }

}
