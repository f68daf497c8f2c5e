/*
 * Adapter that opens the playback activity's diagnostics screen when invoked.
 */
package fr.obsaren.tv

internal class PlaybackStatusShowDiagnostics(private val receiver: PlaybackActivity) : () -> Unit {
    override fun invoke() {
        receiver.showDiagnostics()
    }
}
