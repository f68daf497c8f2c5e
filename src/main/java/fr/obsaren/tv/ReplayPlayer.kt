/*
 * Presents a player whose stream starts partway through a programme as if it held the whole
 * programme. The reported duration and the timeline window length become the programme length.
 * Positions from the wrapped player are shifted by the offset. Every seek goes to the supplied
 * callback with an absolute programme position, rather than seeking the underlying stream.
 */
package fr.obsaren.tv

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.Timeline

class ReplayPlayer(
    player: Player,
    private val programmeDuration: Long,
    private val offset: Long,
    private val seek: (Long) -> Unit,
) : ForwardingPlayer(player) {
    override fun getDuration(): Long = programmeDuration
    override fun getContentDuration(): Long = programmeDuration
    /**
     * Adds the offset to a stream-relative position and caps it at the programme length, so offset
     * 120000 with stream position 5000 reports 125000.
     */
    private fun absolute(position: Long): Long = (offset + position).coerceAtMost(programmeDuration)
    override fun getCurrentPosition(): Long = absolute(super.getCurrentPosition())
    override fun getContentPosition(): Long = currentPosition
    override fun getBufferedPosition(): Long = absolute(super.getBufferedPosition())
    override fun getContentBufferedPosition(): Long = bufferedPosition
    /**
     * Seek commands are advertised even when the wrapped stream lacks them, because seeks are
     * handled by the callback rather than the stream.
     */
    override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands().buildUpon()
        .addAll(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD)
        .build()
    override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)
    override fun seekTo(positionMs: Long) = seek(positionMs)
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) { if (mediaItemIndex == 0) seek(positionMs) }
    /**
     * currentPosition is already absolute here, so the callback receives a programme position
     * minus the increment.
     */
    override fun seekBack() = seek(currentPosition - seekBackIncrement)
    override fun seekForward() = seek(currentPosition + seekForwardIncrement)
    override fun isCurrentMediaItemSeekable(): Boolean = true
    override fun isCurrentWindowSeekable(): Boolean = true
    override fun getCurrentTimeline(): Timeline = super.getCurrentTimeline().let { timeline ->
        object : Timeline() {
            override fun getWindowCount(): Int = timeline.windowCount
            override fun getPeriodCount(): Int = timeline.periodCount
            // Window durations are in microseconds, hence the factor of 1000; the window is also
            // forced to be seekable and non-dynamic, giving a fixed span the length of the
            // programme.
            override fun getWindow(windowIndex: Int, window: Window, defaultPositionProjectionUs: Long): Window =
                timeline.getWindow(windowIndex, window, defaultPositionProjectionUs).apply {
                    durationUs = programmeDuration * 1_000
                    isSeekable = true
                    isDynamic = false
                }
            override fun getPeriod(periodIndex: Int, period: Period, setIds: Boolean): Period =
                timeline.getPeriod(periodIndex, period, setIds)
            override fun getIndexOfPeriod(uid: Any): Int = timeline.getIndexOfPeriod(uid)
            override fun getUidOfPeriod(periodIndex: Int): Any = timeline.getUidOfPeriod(periodIndex)
        }
    }
}
