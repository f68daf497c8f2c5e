/*
 * Plain value for a category: id, name and kind, which CatalogueBinary also writes in that order.
 */
package fr.obsaren.tv

data class Category(val id: String, val name: String, val kind: String)
