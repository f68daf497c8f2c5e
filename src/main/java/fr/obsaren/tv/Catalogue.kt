/*
 * Groups the titles and categories with their updated value.
 */
package fr.obsaren.tv

data class Catalogue(
    val titles: List<Title>,
    val categories: List<Category>,
    val updated: Long,
)
