/*
 * Builds an OkHttp client that applies one `MediaTransportPolicy` at three points. Redirects go
 * through the `MediaRedirects` interceptor, because automatic following is turned off. DNS results
 * are checked for private addresses, and the network interceptor checks the URL again on every
 * request. Each client has its own policy, so its entry origin is set by the first URL it
 * validates.
 */
package fr.obsaren.tv

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object MediaTransport {
    const val VERSION = 2

    fun client(
        httpEnabled: () -> Boolean = { true },
        sessionValid: () -> Boolean = { true },
        event: (String) -> Unit = {}
    ): OkHttpClient {
        val policy = MediaTransportPolicy(sessionValid, httpEnabled)
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    val result = Dns.SYSTEM.lookup(hostname)
                    policy.validateAddresses(hostname, result)
                    return result
                }
            })
            .addInterceptor(MediaRedirects(policy, event))
            .addNetworkInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    policy.validate(chain.request().url)
                    return chain.proceed(chain.request())
                }
            })
            .build()
    }

    /**
     * Follows the cause chain and returns the reason of the first `MediaTransportException`, or
     * null when there is none.
     */
    fun reason(error: Throwable): String? =
        generateSequence(error) { it.cause }
            .filterIsInstance<MediaTransportException>()
            .firstOrNull()
            ?.reason
}
