package fr.obsaren.tv

/** Opens the diagnostics screen of the playback activity. */
internal class LiveInfoShowDiagnostics(private val receiver: PlaybackActivity) : () -> Unit {
    /**
     * Adapts showDiagnostics to a no-argument function that holds the activity.
     */
    override fun invoke() {
        receiver.showDiagnostics()
    }
}
