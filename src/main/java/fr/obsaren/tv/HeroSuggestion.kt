/*
 * Pairs a hero title with the name of its shelf.
 */
package fr.obsaren.tv

data class HeroSuggestion(
    val title: Title,
    val shelf: String,
)
