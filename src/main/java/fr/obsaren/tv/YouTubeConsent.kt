/*
 * Keeps two YouTube preview preferences, autoplay and sound, in a private SharedPreferences file.
 * Both read as true until a false value is stored. show offers to re-enable autoplay and calls
 * changed only after Activer stores true.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

object YouTubeConsent {
    private fun prefs(context: Context) = context.getSharedPreferences("youtube-personal", Context.MODE_PRIVATE)
    /**
     * Defaults to true, so previews count as allowed until set stores false.
     */
    fun allowed(context: Context): Boolean = prefs(context).getBoolean("enabled", true)

    /**
     * apply writes to disk asynchronously, but later reads through allowed see the new value at
     * once.
     */
    fun set(context: Context, accepted: Boolean) { prefs(context).edit().putBoolean("enabled", accepted).apply() }
    fun soundOn(context: Context): Boolean = prefs(context).getBoolean("sound", true)
    fun setSound(context: Context, enabled: Boolean) { prefs(context).edit().putBoolean("sound", enabled).apply() }
    fun decided(context: Context): Boolean = true

    fun show(activity: Activity, changed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Aperçus YouTube")
            .setMessage("Activer la lecture automatique des aperçus avec le son ?")
            .setPositiveButton("Activer") { _, _ -> set(activity, true); changed() }
            .setNegativeButton("Retour", null).show()
    }
}
