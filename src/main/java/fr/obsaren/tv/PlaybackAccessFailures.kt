/*
 * Counts HTTP 403 refusals by time to tell a single refusal from repeated ones. record keeps the
 * last valid status and code, prunes old refusals and appends each 403. Three refusals within the
 * window open a short notice period, at most once per duplicateAfter span. notice, repeated and
 * supportCode read this state, with times given in the caller's unit.
 */
package fr.obsaren.tv

/**
 * État privé au processus : il permet de distinguer un refus ponctuel
 * de refus d'accès répétés.
 */
class PlaybackAccessFailures {
    private val window = 300.0
    private val threshold = 3
    private val cooldown = 15.0
    private val duplicateAfter = 300.0
    private val capacity = 100
    /**
     * Accepts an uppercase letter followed by up to 79 uppercase letters, digits or underscores,
     * so codes are 1 to 80 characters.
     */
    private val pattern = Regex("[A-Z][A-Z0-9_]{0,79}")
    private val refusals = ArrayDeque<Double>()
    /**
     * Starting at negative infinity lets the first threshold crossing always open a notice, and
     * keeps the notice closed until then.
     */
    private var lastNotice = Double.NEGATIVE_INFINITY
    private var noticeUntil = Double.NEGATIVE_INFINITY

    var lastHttp: Int? = null
        private set
    var lastCode: String? = null
        private set

    private fun prune(now: Double) {
        // Works because times are appended in order. With window 300 and now 400, entries 50, 120
        // and 150 lose only the 50.
        while (refusals.firstOrNull()?.let { now - it > window } == true) {
            refusals.removeFirst()
        }
    }

    fun record(http: Int?, code: String, now: Double) {
        if (!now.isFinite()) return
        // Out-of-range statuses and malformed codes are stored as null, replacing the earlier
        // values.
        lastHttp = http?.takeIf { it in 100..599 }
        lastCode = code.takeIf { pattern.matches(it) }
        prune(now)
        // Only 403 is counted. Other statuses still prune and update the last values.
        if (lastHttp != 403) return
        if (refusals.size == capacity) refusals.removeFirst()
        refusals.addLast(now)
        // With refusals at 0, 10 and 20, the notice opens until 35. A fourth refusal at 30 does
        // not reopen it, because 30 − 20 is below 300.
        if (refusals.size >= threshold && now - lastNotice >= duplicateAfter) {
            lastNotice = now
            noticeUntil = now + cooldown
        }
    }

    fun recentRefusals(now: Double): Int {
        prune(now)
        return refusals.size
    }

    fun repeated(now: Double): Boolean = recentRefusals(now) >= threshold

    /** Message affiché peu de temps après des refus répétés, sinon null. */
    fun notice(now: Double): String? = if (now < noticeUntil && repeated(now)) {
        "Le fournisseur refuse l’accès à plusieurs reprises. Vérifiez les autres " +
            "écrans en lecture avec cet abonnement et le nombre d’écrans autorisés.\n" +
            "Code : HTTP 403"
    } else null

    /**
     * Prefers the HTTP status and falls back to the code, giving null when neither is set.
     */
    fun supportCode(): String? = lastHttp?.let { "HTTP $it" } ?: lastCode

    companion object {
        const val repeatedMessage =
            "Le fournisseur refuse l’accès à plusieurs reprises. Vérifiez les autres écrans " +
                "en lecture avec cet abonnement et le nombre d’écrans autorisés.\nCode : HTTP 403"
    }
}
