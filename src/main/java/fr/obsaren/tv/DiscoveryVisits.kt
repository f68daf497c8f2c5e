package fr.obsaren.tv

import kotlin.random.Random

// Keeps one seed per route; a new scope within the route draws a fresh seed, and the
// history is read once and frozen for each scope.
class DiscoveryVisits(private val draw: () -> Int = { Random.nextInt() }) {
    private var route: String? = null
    private var scope: String? = null
    private var frozen: DiscoveryVisit? = null
    var seed: Int = draw()
        private set

    @Synchronized
    fun leave() {
        route = null
        scope = null
        frozen = null
    }

    @Synchronized
    fun enter(route: String) {
        // Re-entering the same route keeps its seed and history.
        if (this.route == route) return
        this.route = route
        seed = draw()
        scope = null
        frozen = null
    }

    @Synchronized
    fun snapshot(scope: String, history: () -> Pair<Set<String>, Set<String>>): DiscoveryVisit {
        if (this.scope != scope || frozen == null) {
            // The first scope keeps the route's seed; later scopes draw a new one.
            if (this.scope != null) seed = draw()
            this.scope = scope
            // Copies the sets so later changes by the caller do not reach the frozen visit.
            frozen = history().let { (seen, recent) -> DiscoveryVisit(seed, seen.toSet(), recent.toSet()) }
        }
        return frozen!!
    }
}
