/*
 * Allows at most two retries between resets, and none for negative positions, non-positive
 * durations or playback already within its last two seconds.
 */
package fr.obsaren.tv

class ReplayRecovery {
    private var attempts = 0

    fun reset() { attempts = 0 }

    fun retry(positionMs: Long, durationMs: Long): Boolean {
        if (positionMs < 0 || durationMs <= 0 || completed(positionMs, durationMs) || attempts >= 2) return false
        attempts++
        return true
    }

    companion object {
        /**
         * The threshold never drops below 1 ms, so position 0 of a very short programme does not
         * count as completed.
         */
        fun completed(positionMs: Long, durationMs: Long): Boolean =
            durationMs > 0 && positionMs >= (durationMs - 2_000).coerceAtLeast(1)
    }
}
