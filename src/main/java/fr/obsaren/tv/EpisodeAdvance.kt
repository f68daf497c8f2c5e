/*
 * Maps the autoplay setting to a yes/no check: never, always, or only when both seasons are known
 * and equal.
 */
package fr.obsaren.tv

/**
 * Réglage « Auto-lecture des épisodes ».
 */
enum class EpisodeAdvance(val label: String) {
    NEVER("Jamais"),
    SEASON("Saison en cours"),
    SERIES("Toute la série");

    fun allows(currentSeason: Int?, nextSeason: Int?): Boolean = when (this) {
        NEVER -> false
        SERIES -> true
        SEASON -> currentSeason != null && currentSeason == nextSeason
    }
}
