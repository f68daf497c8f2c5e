/*
 * Checks media URLs and resolved addresses against the session, credentials, scheme and locality.
 * The first accepted URL becomes the entry origin and is never replaced. It must use https or a
 * loopback host. Later URLs may not name a different local IP literal. Plain http needs
 * `httpEnabled` unless it goes to the same host as a loopback entry. `validateAddresses` rejects
 * private addresses for any host except the entry host. Both methods are synchronized because they
 * share `entry`.
 */
package fr.obsaren.tv

import java.net.InetAddress
import okhttp3.HttpUrl

class MediaTransportPolicy(
    private val sessionValid: () -> Boolean = { true },
    private val httpEnabled: () -> Boolean = { true }
) {
    private var entry: HttpUrl? = null

    @Synchronized
    fun validate(url: HttpUrl) {
        if (!sessionValid()) throw MediaTransportException("MEDIA_SESSION_CHANGED")
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw MediaTransportException("MEDIA_URL_CREDENTIALS")
        }
        if (entry == null) {
            if (url.scheme != "https" && !loopback(url.host)) {
                throw MediaTransportException("MEDIA_SECURE_ENTRY_REQUIRED")
            }
            entry = url
        }
        val origin = entry!!
        if (localLiteral(url.host) && url.host != origin.host) {
            throw MediaTransportException("MEDIA_LOCAL_REDIRECT_BLOCKED")
        }
        if (url.scheme == "http" && (url.host != origin.host || !loopback(origin.host)) && !httpEnabled()) {
            throw MediaTransportException("MEDIA_HTTP_DISABLED")
        }
    }

    @Synchronized
    fun validateAddresses(host: String, addresses: List<InetAddress>) {
        // Before any entry is set, `entry?.host` is null, so every host is checked.
        if (host != entry?.host) {
            addresses.forEach {
                if (privateAddress(it)) throw MediaTransportException("MEDIA_LOCAL_REDIRECT_BLOCKED")
            }
        }
    }

    companion object {
        private fun loopback(host: String) = host in setOf("localhost", "127.0.0.1", "::1")

        // Unparsable IP literals are treated as local.
        private fun localLiteral(host: String) =
            loopback(host) || (host.matches(Regex("[0-9.]+")) || host.contains(':')) &&
                runCatching { privateAddress(InetAddress.getByName(host)) }.getOrDefault(true)

        // Also covers 0/8, 127/8, 224+ and 100.64/10 for IPv4, fc00::/7 for IPv6.
        private fun privateAddress(address: InetAddress): Boolean {
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress
            ) return true
            // The mask turns signed bytes into 0–255.
            val bytes = address.address.map { it.toInt() and 0xff }
            return if (bytes.size == 4) {
                bytes[0] == 0 || bytes[0] == 127 || bytes[0] >= 224 ||
                    bytes[0] == 100 && bytes[1] in 64..127
            } else bytes[0] and 0xfe == 0xfc
        }
    }
}
