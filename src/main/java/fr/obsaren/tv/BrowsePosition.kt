package fr.obsaren.tv

/** Keeps one vertical section and title. */
data class BrowsePosition(
    val scope: String,
    val section: Int,
    val titleId: String,
)
