/*
 * Holds a provider's server login; type defaults to xtream, and m3u must match exactly.
 */
package fr.obsaren.tv

data class Provider(
    val id: String,
    val name: String,
    val server: String,
    val username: String,
    val password: String,
    val type: String = "xtream"
) {
    val isM3u: Boolean get() = type == "m3u"
}
