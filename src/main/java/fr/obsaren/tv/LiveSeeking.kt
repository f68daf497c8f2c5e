/*
 * Timing helpers for a seekable live stream. head() clamps the live head into the duration, and
 * the other functions measure a playback position against that head.
 */
package fr.obsaren.tv

object LiveSeeking {
    private const val ForwardStepMs = 30_000L
    private const val LiveEdgeMs = 1_500L

    fun head(defaultPositionMs: Long, durationMs: Long): Long? {
        if (defaultPositionMs < 0L || durationMs <= 0L) return null
        return defaultPositionMs.coerceAtMost(durationMs)
    }

    fun forward(positionMs: Long, headMs: Long): Long {
        // Example: position 100000 with head 115000 gives 115000, not 130000.
        return (positionMs.coerceAtLeast(0L) + ForwardStepMs).coerceAtMost(headMs.coerceAtLeast(0L))
    }

    fun delayLabel(positionMs: Long, headMs: Long): String {
        val totalSeconds = (headMs - positionMs).coerceAtLeast(0L) / 1_000L
        // Anything under 2000 ms behind counts as live; 125000 ms reads "2 min 5 s".
        if (totalSeconds <= 1L) return "● Direct"
        val delay = if (totalSeconds >= 60L) {
            "${totalSeconds / 60L} min ${totalSeconds % 60L} s"
        } else {
            "$totalSeconds s"
        }
        return "$delay de retard sur le direct"
    }

    fun canAdvance(positionMs: Long, headMs: Long): Boolean = headMs - positionMs > LiveEdgeMs
}
