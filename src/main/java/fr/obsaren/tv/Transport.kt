package fr.obsaren.tv

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * General (non-media) clients. Every hop must carry no URL credentials, as in MediaTransportPolicy,
 * and redirects never switch between http and https. The system property obsaren.redirect (host:port)
 * points the app's own outside hosts at https://host:port; provider URLs are never rewritten.
 */
object Transport {
    private val outside = setOf(
        "portal.example", "account.service.example", "account.cinema-app.example",
        "api.themoviedb.org", "image.tmdb.org", "updates.example",
    )

    fun strict(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
        .followSslRedirects(false)
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().url(redirect(request.url)).build())
        })
        .addNetworkInterceptor(Interceptor { chain -> chain.proceed(chain.request().also { secure(it.url) }) })

    /** Parses a server address; http stays allowed, callers check the scheme themselves. */
    fun secure(url: String): HttpUrl = url.toHttpUrl()

    fun secure(url: HttpUrl): HttpUrl {
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw MediaTransportException("MEDIA_URL_CREDENTIALS")
        }
        return url
    }

    private fun redirect(url: HttpUrl): HttpUrl {
        val target = System.getProperty("obsaren.redirect")?.takeIf { it.isNotBlank() && url.host in outside }
            ?: return url
        val local = "https://$target".toHttpUrl()
        return url.newBuilder().scheme("https").host(local.host).port(local.port).build()
    }
}
