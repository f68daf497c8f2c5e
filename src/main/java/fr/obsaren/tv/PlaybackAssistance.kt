/*
 * Keeps per-key playback state: a stability policy plus an optional override of buffer durations.
 * begin() switches keys and clears state. action() raises the override's startup and maximum
 * durations. reset() and manualRetry() replace the policy with a fresh one.
 */
package fr.obsaren.tv

/**
 * Temporary, session-only preferences layered over the saved playback
 * configuration. They are dropped when a different key begins.
 */
internal class PlaybackAssistance {
    var policy = PlaybackStability()
        private set
    @Volatile
    var temporaryPreferences: PlaybackPreferences? = null
        private set
    private var key: String = ""
    private var base: PlaybackPreferences = PlaybackPreferences.normalized()

    fun begin(key: String, base: PlaybackPreferences) {
        // Calling begin again with the current key keeps the policy and override. State is cleared
        // only on a key change.
        if (this.key == key) return
        reset()
        this.key = key
        this.base = base
    }

    fun reset() {
        key = ""
        policy = PlaybackStability()
        temporaryPreferences = null
    }

    fun manualRetry() {
        policy = PlaybackStability()
    }

    fun action(value: PlaybackStability.Action, live: Boolean) {
        if (value != PlaybackStability.Action.REINFORCE &&
            value != PlaybackStability.Action.STABILIZE
        ) {
            return
        }
        // Repeated actions build on the previous override, and maxOf means a value never drops.
        // For example, with no live stream, reserveLevel 2 and a startup of 8 000, startup becomes
        // 15 000 and maximum becomes at least 60 000. advance always comes from base.
        val current = temporaryPreferences ?: base
        temporaryPreferences = PlaybackPreferences.normalized(
            maxOf(
                current.startupMs,
                when {
                    live -> 2_500
                    policy.reserveLevel >= 2 -> 15_000
                    else -> 10_000
                },
            ),
            maxOf(current.maximumMs, if (live) 30_000 else 60_000),
            base.advance,
        )
    }
}
