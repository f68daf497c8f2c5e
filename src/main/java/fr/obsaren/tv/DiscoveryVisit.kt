package fr.obsaren.tv

// Seed and history of one visit, frozen per route and scope.
data class DiscoveryVisit(
    val seed: Int,
    val seen: Set<String> = emptySet(),
    val recent: Set<String> = emptySet(),
)
