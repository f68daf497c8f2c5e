/*
 * Player.Listener for one ExoPlayer started by the playback activity. Nearly every callback first
 * checks that the activity's current player is still this one, so events from a replaced player
 * are ignored. State such as the resume plan, pause start, interrupted position, first-frame flag
 * and buffer revision arrives in Ref cells, so writes here are seen by anyone holding the same
 * cells. Network VOD pauses are tracked so a resume after an error or a long pause reopens the
 * stream. Live errors, stalls and endings go to the activity's live recovery, and a replay that
 * fails before its first frame retries once with the other transport.
 */
package fr.obsaren.tv

import android.os.SystemClock
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class PlaybackActivityStartPlayerListener(private val vodResume: Ref.ObjectRef<PlaybackActivity.VodResume?>, private val activity: PlaybackActivity, private val activePlayer: ExoPlayer, private val title: Title, private val firstFrameShown: Ref.BooleanRef, private val vodPauseStartedMs: Ref.ObjectRef<Long?>, private val interruptedPausePositionMs: Ref.ObjectRef<Long?>, private val appliedPlayer: ExoPlayer, private val provider: Provider, private val networkVod: Boolean, private val playbackEpoch: Long, private val playbackProfileId: String, private val bufferRevision: Ref.IntRef) : Player.Listener {
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // A user seek drops any armed resume plan, so a later error or end cannot reopen at a
            // stale position.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) vodResume.element = null
            // Any jump other than an automatic playlist advance hides the next-episode prompt and
            // suspends assistance.
            if (activity.player == activePlayer && reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                activity.dismissNextEpisode()
                activity.assistance.policy.suspend(); activity.assistanceMessage("")
            }
            if (activity.player != activePlayer) return
            // Continues only for a series when the item index changed, taking the episode that was
            // just left by its old index.
            val episode = oldPosition.takeIf { title.kind == "serie" && it.mediaItemIndex != newPosition.mediaItemIndex }?.let { activity.seriesEpisodes.getOrNull(it.mediaItemIndex) } ?: return
            // Falls back to zero when the timeline is empty; otherwise uses the old window's
            // duration.
            val duration = if (activePlayer.currentTimeline.isEmpty) 0L else activePlayer.currentTimeline.getWindow(oldPosition.mediaItemIndex, Timeline.Window()).durationMs
            activity.store.saveProgress(Progress(title.id, episode.id, oldPosition.positionMs, duration, episode.name, episode.extension), activity.progressRemovalStamp)
            // Only an automatic advance marks the episode as watched, because playback reached its
            // end; a manual skip just saves progress.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) activity.store.markEpisodeWatched(title.id, episode.id)
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (activity.player != activePlayer || title.kind != "serie") return
            activity.dismissNextEpisode()
            val episode = activity.seriesEpisodes.find { it.id == mediaItem?.mediaId } ?: return
            val key = "${title.id}:${episode.id}"
            // Computed before the key changes: true only when moving to a different episode while
            // temporary preferences are set.
            val preferenceChanged = activity.assistanceKey != key && activity.assistance.temporaryPreferences != null
            if (activity.assistanceKey != key) {
                activity.assistanceKey = key
                activity.assistance.reset(); activity.assistance.begin(key, PlaybackPreferences.load(activity.store))
                activity.assistanceMessage("")
            }
            activity.episode = episode
            // The restart is posted so it runs after this callback. It saves the current position
            // in the intent, releases this player and restarts, but only if the same episode is
            // still playing and the activity is started.
            activity.updateEpisodeMetadata(); if (preferenceChanged) activity.handler.post {
                if (activity.player == activePlayer && activePlayer.currentMediaItem?.mediaId == episode.id && activity.activityStarted) {
                    activity.intent.putExtra("position", activePlayer.currentPosition); appliedPlayer.release(); activity.startPlayer()
                }
            }
            // Per-item state is cleared so the new episode's first frame and pause tracking start
            // fresh.
            firstFrameShown.element = false; vodPauseStartedMs.element = null; interruptedPausePositionMs.element = null; vodResume.element = null
            activity.showMetadata()
        }

        override fun onRenderedFirstFrame() {
            // Runs once per item; firstFrameShown is cleared again on each media item transition.
            if (activity.player != activePlayer || firstFrameShown.element) return
            firstFrameShown.element = true
            activity.replayFrameShown = true; activity.updateProviderNotice()
            if (title.kind == "live") {
                activity.liveFrameShown = true
                if (activity.playbackStatus?.recovering == true) { activity.clearPlaybackStatus(); activity.playerView.requestFocus() }
            }
            activity.store.mediaEvent(provider, "playback_ready")
            // Records under a per-provider, per-source key whether the transport that just
            // produced a frame was TS.
            if (title.kind == "replay") { activity.replayLoading?.hide(); activity.store.prefs.edit().putBoolean("replayTransportTs:${provider.id}:${title.sourceId}", activity.replayUseTs).apply() }
            // After 30 seconds, live recovery is reset if the same player is still playing.
            if (title.kind == "live") activity.handler.postDelayed({ if (activity.player == activePlayer && activePlayer.isPlaying) activity.liveRecovery.reset() }, 30_000)
            activity.showMetadata()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (activity.player == activePlayer && activity.canStartPlayback()) activity.foregroundResumePlaying = playWhenReady
            if (activity.player != activePlayer) return
            // Only user-requested changes on network VOD feed the pause and resume plan.
            if (networkVod && activity.canStartPlayback() && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                val now = SystemClock.elapsedRealtime()
                if (!playWhenReady && firstFrameShown.element) {
                    vodResume.element = null; vodPauseStartedMs.element = now
                    // A pause while the player holds an error remembers the position to reopen
                    // from.
                    if (activePlayer.playerError != null) interruptedPausePositionMs.element = activePlayer.currentPosition
                } else if (playWhenReady) {
                    val started = vodPauseStartedMs.element; val failedPosition = interruptedPausePositionMs.element
                    vodPauseStartedMs.element = null; interruptedPausePositionMs.element = null
                    if (started != null) {
                        // The plan resumes from the failed position, or else the current one, and
                        // its second value is now plus 8 seconds.
                        val plan = PlaybackActivity.VodResume(failedPosition ?: activePlayer.currentPosition, now + 8_000)
                        vodResume.element = plan
                        // Reopens at once after an error or a pause of at least 60 s. For example,
                        // a pause at 10000 ms resumed at 75000 ms gives 65000 ≥ 60000, so it
                        // reopens; a shorter pause leaves the plan armed for onPlayerError.
                        if (failedPosition != null || now - started >= 60_000) reopenVod(activity, activePlayer, vodResume, provider, playbackEpoch, playbackProfileId, plan)
                    }
                }
            }
            if (title.kind == "live") activity.liveResumePlaying = playWhenReady
            activity.updateLiveControls()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (activity.player != activePlayer) return
            activity.updateLiveControls()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // A width of zero or less means no real video size yet.
            if (activity.player != activePlayer || videoSize.width <= 0) return
            activity.qualityLabel?.text = if (title.kind == "live") activity.liveSource?.name ?: title.name else title.name
            // Height decides, except that a width of 3840 or more also counts as 4K: 3840×1600
            // gives 4K UHD, 1920×1080 gives Full HD, and 1280×720 gives HD.
            val quality = when {
                videoSize.height >= 2160 || videoSize.width >= 3840 -> "4K UHD"
                videoSize.height >= 1080 -> "Full HD"
                videoSize.height >= 720 -> "HD"
                else -> "Définition standard"
            }
            activity.liveQuality?.text = "$quality  ·  ${videoSize.width} × ${videoSize.height}"
        }

        override fun onPlayerError(error: PlaybackException) {
            if (activity.player != activePlayer) return
            // While paused, an error only records the position; the reopen happens on resume.
            vodPauseStartedMs.element?.let {
                interruptedPausePositionMs.element = activePlayer.currentPosition
                return
            }
            // With a resume plan armed, an error reopens from the plan's position.
            vodResume.element?.let {
                reopenVod(activity, activePlayer, vodResume, provider, playbackEpoch, playbackProfileId, it)
                return
            }
            if (title.kind == "live" && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                activity.recoverLiveWindow(activePlayer)
                Toast.makeText(activity, "La pause a dépassé la durée conservée par cette chaîne. Retour au direct.", Toast.LENGTH_LONG).show()
                return
            }
            // Walks the cause chain for the first HTTP response-code failure; the status is null
            // if there is none.
            val status = generateSequence<Throwable>(error) { it.cause }.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
            val reason = MediaTransport.reason(error)
            if (title.kind == "live") return activity.recoverLive(activePlayer, status, reason, error.errorCodeName)
            // Flips the transport once, only before any frame, when there is no transport reason
            // and the status is not 401, 403, 404, 410 or 429. A null status passes this check.
            if (title.kind == "replay" && !firstFrameShown.element && !activity.fallback && reason == null && status !in setOf(401, 403, 404, 410, 429)) {
                activity.fallback = true; activity.replayUseTs = !activity.replayUseTs; appliedPlayer.release(); activity.startPlayer()
                return
            }
            activity.showError(PlaybackFailure.message(reason ?: error.errorCodeName, status))
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (activity.player != activePlayer) return
            // Each state change bumps the revision. The delayed check compares its token, so only
            // the most recent buffering state can trigger recovery.
            val token = ++bufferRevision.element
            // Recovers a live stream that has been buffering for 12 s after its first frame, if it
            // is the same player and still meant to play.
            if (title.kind == "live" && playbackState == Player.STATE_BUFFERING && firstFrameShown.element) activity.handler.postDelayed({ if (activity.player == activePlayer && token == bufferRevision.element && activePlayer.playbackState == Player.STATE_BUFFERING && activePlayer.playWhenReady) activity.recoverLive(activePlayer) }, 12_000)
            if (title.kind == "replay" && activity.replayFrameShown) when (playbackState) {
                Player.STATE_BUFFERING -> activity.showReplayLoading(activity.replayPosition(), async = true)
                Player.STATE_READY -> activity.replayLoading?.hide()
            }
            if (playbackState != Player.STATE_ENDED) return
            // The plan is read before any branch returns, so the checks below use the value held
            // at the time of ending.
            val plan = vodResume.element
            if (title.kind == "live") { activity.handler.post { activity.recoverLive(activePlayer, terminal = "LIVE_ENDED") }; return }
            if (title.kind == "replay") { activity.handler.post { if (activity.player == activePlayer) activity.replayEnded(activePlayer) }; return }
            // Ending while paused only records the position, and resuming then reopens from it.
            if (vodPauseStartedMs.element != null) {
                interruptedPausePositionMs.element = activePlayer.currentPosition
                return
            }
            // An end at or before the plan's position counts as premature, so the stream is
            // reopened.
            if (plan != null && activePlayer.currentPosition <= plan.positionMs) return reopenVod(activity, activePlayer, vodResume, provider, playbackEpoch, playbackProfileId, plan)
            // Finishes only if the duration is unknown, the position is within 3 s of the end, or
            // no frame was shown. For example, 3598000 ≥ 3600000 − 3000 finishes; otherwise the
            // ended state is left as it is.
            if (activePlayer.duration <= 0 || activePlayer.currentPosition >= activePlayer.duration - 3_000 || !firstFrameShown.element) { activity.assistance.reset(); activity.assistanceMessage(""); activity.saveProgress(); activity.finish() }
        }
    }
