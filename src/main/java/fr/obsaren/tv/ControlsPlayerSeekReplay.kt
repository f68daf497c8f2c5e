package fr.obsaren.tv

/**
 * Forwards the Long argument unchanged to seekReplay.
 */
internal class ControlsPlayerSeekReplay(private val receiver: PlaybackActivity) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        receiver.seekReplay(p1)
    }
}
