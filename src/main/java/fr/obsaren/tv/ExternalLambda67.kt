package fr.obsaren.tv

import android.app.AlertDialog

/**
 * Binds the dialog and its arguments so confirmDialogAction runs only when this callback is
 * invoked.
 */
class ExternalLambda67(
    private val activity: MainActivity,
    private val name: String,
    private val code: String,
    private val epoch: Long,
    private val label: String,
    private val detail: String,
    private val dialog: AlertDialog
) : () -> Any? {

    override fun invoke(): Any? {
        return MainActivity.confirmDialogAction(activity, name, code, epoch, label, detail, dialog)
    }

}
