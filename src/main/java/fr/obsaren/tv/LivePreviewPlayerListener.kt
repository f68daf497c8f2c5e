/*
 * Watches the live preview player and hands errors and long stalls to
 * MainActivity.recoverLivePreview. The shared refs link the callbacks. firstFrame records that
 * video has rendered, and stall checks run only after that. bufferRevision counts state changes,
 * so a delayed check can tell whether anything happened since it was queued. The frame and stall
 * callbacks ignore a player that is no longer activity.preview.
 */
package fr.obsaren.tv

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

class LivePreviewPlayerListener(
    private val activity: MainActivity,
    private val player: ExoPlayer,
    private val recovering: Ref.BooleanRef,
    private val recovery: LiveRecovery,
    private val provider: Provider,
    private val title: Title,
    private val epoch: Int,
    private val accountEpoch: Long,
    private val firstFrame: Ref.BooleanRef,
    private val bufferRevision: Ref.IntRef
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        // Walks the cause chain to the first HTTP response-code failure. status stays null when
        // there is none, as with a decoder error.
        val status = generateSequence<Throwable>(error) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()?.responseCode
        MainActivity.recoverLivePreview(
            activity,
            player,
            recovering,
            recovery,
            provider,
            title,
            epoch,
            accountEpoch,
            status,
            MediaTransport.reason(error),
            error.errorCodeName
        )
    }

    override fun onRenderedFirstFrame() {
        if (activity.preview != player) {
            return
        }
        firstFrame.element = true
        activity.store.mediaEvent(provider, "playback_ready")
        // Recovery state is reset only if the same player is still playing 30 seconds after its
        // first frame.
        activity.main.postDelayed({
            if (activity.preview == player && player.isPlaying) {
                recovery.reset()
            }
        }, 30000L)
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Each state change bumps the revision. A stall check queued for an earlier buffering
        // state then sees a different number and does nothing.
        val revision = ++bufferRevision.element
        if (state == Player.STATE_BUFFERING && firstFrame.element) {
            activity.main.postDelayed({
                if (activity.preview == player && revision == bufferRevision.element &&
                    player.playbackState == Player.STATE_BUFFERING &&
                    player.playWhenReady
                ) {
                    MainActivity.recoverLivePreview(activity, player, recovering, recovery, provider, title, epoch, accountEpoch)
                }
            }, 12000L)
        }
    }

}
