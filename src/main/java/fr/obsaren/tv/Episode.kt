package fr.obsaren.tv

/**
 * Épisode à lire.
 */
data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val name: String,
    val extension: String,
)
