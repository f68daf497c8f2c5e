/*
 * Adapter that runs the playback activity's diagnostics screen as a callback.
 */
package fr.obsaren.tv

internal class ControlsShowDiagnostics(private val receiver: PlaybackActivity) : () -> Unit {
    override fun invoke() {
        receiver.showDiagnostics()
    }
}
