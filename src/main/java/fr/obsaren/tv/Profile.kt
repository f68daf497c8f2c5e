/*
 * Pairs a profile id with its name; Store scopes per-profile keys and parental modes by the id.
 */
package fr.obsaren.tv

data class Profile(val id: String, val name: String)
