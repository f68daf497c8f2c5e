/*
 * Counts retries of a live stream. next() decides whether another try is allowed and whether it
 * uses HLS, and that choice then sets retryDelayMs and startupTimeoutMs. Call reset() before a
 * fresh start.
 */
package fr.obsaren.tv

class LiveRecovery {
    var attempt = 0
        private set
    var useHls = true
        private set

    private var accessRefreshed = false

    fun next(http: Int? = null, policyFailure: Boolean = false, playedBefore: Boolean = false): Boolean {
        if (policyFailure || http in setOf(404, 410, 429) || attempt >= 2) return false
        if (http == 401 || http == 403) {
            if (!playedBefore) return false
            // Only the first 401/403 retry uses HLS; any later one uses the raw stream.
            useHls = !accessRefreshed
            accessRefreshed = true
        } else {
            // First retry uses HLS, the second one the raw stream.
            useHls = attempt == 0
        }
        attempt++
        return true
    }

    fun reset() {
        attempt = 0
        useHls = true
        accessRefreshed = false
    }

    fun switchSource() {
        // Makes next() refuse every retry until reset().
        attempt = 2
        useHls = true
    }

    fun retryDelayMs(): Long = if (attempt <= 1) 1_200L else 2_500L
    fun startupTimeoutMs(): Long = if (useHls) 12_000L else 20_000L
}
