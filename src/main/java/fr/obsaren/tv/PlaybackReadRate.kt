/*
 * Turns cumulative byte counts and timestamps in seconds into megabits per second over a roughly
 * five-second window.
 */
package fr.obsaren.tv

class PlaybackReadRate {
    private val samples = ArrayDeque<Pair<Double, Long>>()

    fun sample(bytes: Long, now: Double): Double? {
        if (!now.isFinite()) return null
        // A backward clock or a shrinking count restarts the window.
        samples.lastOrNull()?.let { if (now <= it.first || bytes < it.second) samples.clear() }
        samples += now to bytes
        while (samples.size > 2 && samples[1].first <= now - 5) samples.removeFirst()
        val first = samples.first()
        if (now - first.first < 0.5) return null
        return (bytes - first.second) * 8.0 / (now - first.first) / 1_000_000
    }
}
