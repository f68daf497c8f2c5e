/*
 * Immutable description of one category tile; logo and caption are optional.
 */
package fr.obsaren.tv

data class CategoryTile(
    val key: String,
    val label: String,
    val category: String,
    val route: String,
    val logo: String = "",
    val caption: String = "",
)
