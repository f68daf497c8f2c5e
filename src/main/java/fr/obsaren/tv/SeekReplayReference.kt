/*
 * Wraps PlaybackActivity.seekReplay as a (Long) -> Unit callback for positions in ms.
 */
package fr.obsaren.tv

internal class SeekReplayReference(private val receiver: PlaybackActivity) : (Long) -> Unit {
    override fun invoke(positionMs: Long) {
        receiver.seekReplay(positionMs)
    }
}
