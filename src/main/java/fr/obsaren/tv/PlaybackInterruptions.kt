/*
 * Counts stalls that happen after playback has shown frames and totals how long they last. begin()
 * opens at most one interval at a time and counts it; finish() closes it into completedSeconds.
 * update() drives both from the player state, interrupted() opens one explicitly and marks
 * recovery, and seconds() adds the still-open span.
 */
package fr.obsaren.tv

internal class PlaybackInterruptions {
    private var startedAt: Double? = null
    private var completedSeconds = 0.0
    var count = 0
        private set
    var hasPlayed = false
        private set
    var recovering = false
        private set

    private fun finish(now: Double) {
        // Negative spans are clamped to zero when now is earlier than the start.
        startedAt?.let { completedSeconds += (now - it).coerceAtLeast(0.0) }
        startedAt = null
    }

    private fun begin(now: Double) {
        if (startedAt == null) {
            count += 1
            startedAt = now
        }
    }

    fun update(waiting: Boolean, eligible: Boolean, frames: Boolean, now: Double) {
        // Ineligible playback closes any open interruption.
        if (!eligible) {
            finish(now)
            recovering = false
            return
        }
        if (frames && !waiting) {
            hasPlayed = true
            finish(now)
            recovering = false
            return
        }
        // Example: after frames have played, update(waiting = true) at 12.0 opens an interval. A
        // later update with frames and no waiting at 15.0 adds 3.0.
        if (hasPlayed && waiting) {
            begin(now)
        } else if (!recovering) {
            // Waiting before the first rendered frame is not an interruption.
            finish(now)
        }
    }

    fun interrupted(eligible: Boolean, now: Double) {
        if (eligible && hasPlayed) {
            begin(now)
            recovering = true
        }
    }

    fun resetReadiness(now: Double, preserveRecovery: Boolean = false) {
        // preserveRecovery keeps an open recovery interval running across a readiness reset.
        // Without it, the interval is closed.
        if (!preserveRecovery || !recovering) {
            finish(now)
            recovering = false
        }
        hasPlayed = false
    }

    fun seconds(now: Double): Double = completedSeconds + (startedAt?.let { (now - it).coerceAtLeast(0.0) } ?: 0.0)
}
