package fr.obsaren.tv

/**
 * Watches playback stalls and decides which repair action, if any, to take.
 * The clock is passed in by the caller.
 */
internal class PlaybackStability {
    enum class Action {
        STABILIZE,
        RECONNECT,
        REINFORCE,
        GIVE_UP,
    }

    var attempts = 0
        private set
    var reserveLevel = 0
        private set
    var reinforced = false
        private set
    var blocked = false
        private set
    var waitingSince: Double? = null
        private set

    private var played = false
    private var counted = false
    /**
     * Starts at minus infinity, so the first repair is never held back by the 15-second spacing.
     */
    private var lastAttempt = Double.NEGATIVE_INFINITY
    private var lastReceiving = Double.NEGATIVE_INFINITY
    private var depleted = false
    private val depletions = ArrayDeque<Double>()

    private fun clearWait() {
        waitingSince = null
        depleted = false
        counted = false
        lastReceiving = Double.NEGATIVE_INFINITY
    }

    fun suspend(clearHistory: Boolean = true) {
        clearWait()
        played = false
        if (clearHistory) depletions.clear()
    }

    /** Returns the repair action to take, or null when none is needed. */
    fun observe(
        now: Double,
        eligible: Boolean,
        waiting: Boolean,
        advanced: Boolean,
        reinforceAllowed: Boolean = true,
        receiving: Boolean = false,
        adaptRepeated: Boolean = true,
    ): Action? {
        // A non-finite clock is ignored without touching any state.
        if (!now.isFinite()) return null
        if (!eligible) {
            suspend()
            return null
        }

        // Playback progress must be seen before a stall can trigger a repair.
        if (advanced) {
            played = true
            clearWait()
            return null
        }
        if (!played || !waiting || blocked) {
            clearWait()
            return null
        }

        val since = waitingSince ?: now.also { waitingSince = it }
        // Once set during a wait, depleted stays true until the wait clears.
        depleted = depleted || reinforceAllowed
        if (receiving) lastReceiving = now
        val measured = now - since

        // Only depletions from the last minute count.
        while (depletions.firstOrNull()?.let { now - it > 60.0 } == true) depletions.removeFirst()
        if (adaptRepeated && depleted && !counted && measured >= 1.0) {
            counted = true
            depletions.addLast(now)
            // Depletions in the last minute, minus one, capped at 2: the first gives 0, the second
            // 1, the third and later 2. reserveLevel is never lowered.
            val desired = (depletions.size - 1).coerceIn(0, 2)
            if (desired > reserveLevel) {
                reserveLevel = desired
                reinforced = true
                return Action.STABILIZE
            }
        }

        // Let short rebuffers recover naturally, and give a stream that is still
        // receiving data more time, up to 45 seconds.
        val patience = if (reserveLevel >= 2) 20 else if (reinforced) 15 else 6
        // Acts only after 6 s of waiting and 15 s since the last attempt. It then waits until no
        // data has arrived for the patience time, or 45 s have passed.
        if (measured < 6.0 || now - lastAttempt < 15.0 || (now - lastReceiving < patience && measured < 45.0)) return null

        val outage = depleted
        clearWait()
        // Progress must be seen again before the next repair.
        played = false
        lastAttempt = now
        // The third trigger gives up. blocked is never cleared, so no later action is returned.
        if (attempts >= 2) {
            blocked = true
            return Action.GIVE_UP
        }
        attempts++
        if (attempts == 2 && outage) reinforced = true
        return if (attempts == 2 && outage) Action.REINFORCE else Action.RECONNECT
    }
}
