package fr.obsaren.tv

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Auto-lecture des épisodes Media3.
 *
 * Le player est mis en pause à la fin de chaque épisode. Si [offer] est fourni, il reçoit
 * l'épisode courant, le suivant, l'autorisation du réglage et l'action de lancement du suivant ;
 * sinon l'épisode suivant est lancé si le réglage l'autorise, et la lecture s'arrête autrement.
 */
object EpisodeAdvancePlayback {
    fun install(
        player: ExoPlayer,
        episodes: () -> List<Episode>,
        mode: () -> EpisodeAdvance,
        active: () -> Boolean,
        dispatch: (() -> Unit) -> Unit,
        stop: () -> Unit,
        offer: ((Episode, Episode, Boolean, () -> Unit) -> Unit)? = null
    ) {
        // The player pauses at the end of each item and reports END_OF_MEDIA_ITEM, so the listener
        // decides what follows.
        player.pauseAtEndOfMediaItems = true
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean,
                reason: Int
            ) {
                // Seule la pause automatique de fin d'élément compte comme une lecture terminée.
                if (!active() || playWhenReady || reason != Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) return
                val currentId = player.currentMediaItem?.mediaId
                val list = episodes()
                // If the current id is missing from episodes(), index is -1. Then current, next
                // and autoplay are null or false, and stop() runs.
                val index = list.indexOfFirst { it.id == currentId }
                val current = list.getOrNull(index)
                val next = if (index >= 0) list.getOrNull(index + 1) else null
                val autoplay = next != null && mode().allows(current?.season, next.season)
                // currentId is captured before dispatch and checked again inside it. If the
                // episode changed or playback became inactive in between, nothing happens.
                dispatch {
                    if (active() && player.currentMediaItem?.mediaId == currentId) {
                        when {
                            current != null && next != null && offer != null ->
                                offer(current, next, autoplay) {
                                    // Ignoré si la lecture n'est plus active ou a changé d'épisode entre-temps.
                                    if (active() && player.currentMediaItem?.mediaId == currentId) {
                                        // The player's item indexes must follow the same order as
                                        // the episodes list.
                                        player.seekTo(index + 1, 0)
                                        player.play()
                                    }
                                }

                            // Resuming after the end-of-item pause carries on to the next item in
                            // the playlist.
                            autoplay -> player.play()
                            else -> stop()
                        }
                    }
                }
            }
        })
    }
}
