/*
 * An OkHttp application interceptor that strips credential headers, allows only GET and HEAD, and
 * follows redirects itself. It checks every hop with the shared policy before requesting it. Each
 * `MediaTransportException` is reported through `event` and then rethrown.
 */
package fr.obsaren.tv

import okhttp3.Interceptor
import okhttp3.Response

class MediaRedirects(
    private val policy: MediaTransportPolicy,
    private val event: (String) -> Unit
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request().newBuilder()
            .removeHeader("Authorization")
            .removeHeader("Cookie")
            .removeHeader("Proxy-Authorization")
            .header("Cache-Control", "no-cache")
            .build()
        if (request.method !in setOf("GET", "HEAD")) {
            throw MediaTransportException("MEDIA_METHOD_BLOCKED")
        }
        try {
            repeat(9) {
                policy.validate(request.url)
                val response = chain.proceed(request)
                // Any other status, including errors, goes back unchanged.
                if (response.code !in setOf(301, 302, 303, 307, 308)) return response
                val location = response.header("Location")
                val target = location?.let { request.url.resolve(it) }
                // The redirect body is closed so its connection is released before the next hop.
                response.close()
                if (target == null) throw MediaTransportException("MEDIA_REDIRECT_INVALID")
                // Requests happen at it 0 through 8, so at most eight redirects are followed, and
                // a ninth redirect fails.
                if (it == 8) throw MediaTransportException("MEDIA_REDIRECT_LIMIT")
                policy.validate(target)
                if (target.scheme == "http") event("http_video")
                request = request.newBuilder()
                    .url(target)
                    .build()
            }
            throw MediaTransportException("MEDIA_REDIRECT_LIMIT")
        } catch (error: MediaTransportException) {
            // This also catches exceptions raised inside `chain.proceed` by the DNS check and the
            // network interceptor.
            event(error.reason)
            throw error
        }
    }
}
