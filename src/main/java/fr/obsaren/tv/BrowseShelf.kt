/*
 * Holds one keyed, labelled row of titles and whether it is portrait.
 */
package fr.obsaren.tv

data class BrowseShelf(
    val key: String,
    val label: String,
    val titles: List<Title>,
    val portrait: Boolean,
)
