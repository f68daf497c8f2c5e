/*
 * Lists the playable video renditions, one per resolution and smallest first, and maps between
 * them and the player's video override. selected prefers the decoded size, then the override, then
 * a lone rendition. apply swaps the override and re-prepares the player when there is more than
 * one rendition to switch between.
 */
package fr.obsaren.tv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

object PlaybackQuality {
    data class Choice(val group: TrackGroup, val index: Int, val format: Format) {
        /**
         * Two bitrates at one resolution share this key.
         */
        val key: String get() = "${format.width}x${format.height}"
        val label: String get() = "${definition(format.width, format.height)} · ${format.width} × ${format.height}"
    }

    /**
     * Checks both the long and the short side, so a portrait 1080 × 1920 stream still counts as
     * FHD; the first matching branch wins.
     */
    fun definition(width: Int, height: Int): String = when {
        maxOf(width, height) >= 3_840 || minOf(width, height) >= 2_160 -> "4K UHD"
        maxOf(width, height) >= 2_560 || minOf(width, height) >= 1_440 -> "QHD"
        maxOf(width, height) >= 1_920 || minOf(width, height) >= 1_080 -> "FHD"
        maxOf(width, height) >= 1_280 || minOf(width, height) >= 720 -> "HD"
        else -> "SD"
    }

    /**
     * Sorting by bitrate before distinctBy keeps the highest-bitrate track for each resolution;
     * the final order is by pixel count, computed as Long to avoid overflow, then by width.
     */
    fun choices(tracks: Tracks): List<Choice> = tracks.groups
        .filter { it.type == C.TRACK_TYPE_VIDEO }
        .flatMap { group -> (0 until group.length).mapNotNull { index ->
            group.takeIf { it.isTrackSupported(index) }
                ?.getTrackFormat(index)
                ?.takeIf { it.width > 0 && it.height > 0 }
                ?.let { Choice(group.mediaTrackGroup, index, it) }
        } }
        .sortedByDescending { it.format.bitrate }
        .distinctBy { it.key }
        .sortedWith(compareBy({ it.format.width.toLong() * it.format.height }, { it.format.width }))

    /**
     * Returns null unless a video override targets a current group; the override's first index is
     * matched back to a choice by resolution.
     */
    fun requested(player: Player): Choice? {
        val override = player.trackSelectionParameters.overrides.values
            .firstOrNull { it.type == C.TRACK_TYPE_VIDEO } ?: return null
        if (player.currentTracks.groups.none { it.mediaTrackGroup == override.mediaTrackGroup }) return null
        val index = override.trackIndices.firstOrNull() ?: return null
        val format = override.mediaTrackGroup.getFormat(index)
        return choices(player.currentTracks).firstOrNull {
            it.format.width == format.width && it.format.height == format.height
        }
    }

    fun selected(player: Player): Choice? {
        // Unwraps ForwardingPlayer layers to reach ExoPlayer's videoFormat; when that is absent or
        // not positive, the rendered videoSize is used.
        val exo = generateSequence<Player>(player) { (it as? ForwardingPlayer)?.wrappedPlayer }
            .mapNotNull { it as? ExoPlayer }
            .firstOrNull()
        val width = exo?.videoFormat?.width?.takeIf { it > 0 } ?: player.videoSize.width
        val height = exo?.videoFormat?.height?.takeIf { it > 0 } ?: player.videoSize.height
        return choices(player.currentTracks).firstOrNull { it.format.width == width && it.format.height == height }
            ?: requested(player)
            ?: choices(player.currentTracks).singleOrNull()
    }

    /**
     * Also true whenever no video groups are loaded yet, since the override cannot be checked
     * against them.
     */
    fun manual(player: Player): Boolean {
        val video = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        return player.trackSelectionParameters.overrides.values.any {
            it.type == C.TRACK_TYPE_VIDEO &&
                (video.isEmpty() || video.any { group -> group.mediaTrackGroup == it.mediaTrackGroup })
        }
    }

    fun apply(player: Player, choice: Choice?): Boolean {
        // A null choice clears the override, which returns to automatic selection.
        if (choice != null && choices(player.currentTracks).none { it == choice }) return false
        val parameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .clearVideoSizeConstraints()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
        if (choice != null) parameters.setOverrideForType(TrackSelectionOverride(choice.group, choice.index))
        // With only one rendition there is nothing to switch, so re-preparing is skipped.
        val needsReload = choices(player.currentTracks).size > 1
        val resume = player.playWhenReady
        player.trackSelectionParameters = parameters.build()
        if (needsReload) {
            // Re-prepare the player, keeping its play/pause state.
            player.stop()
            player.prepare()
            player.playWhenReady = resume
        }
        return true
    }
}
