/*
 * Pairs a width with a height as one immutable value compared by both.
 */
package fr.obsaren.tv

data class PreviewSize(val width: Int, val height: Int)
