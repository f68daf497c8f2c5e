// Stand-in HTTPS server on 127.0.0.1 for the app's outside hosts (account, sync, cinema search, TMDB,
// updates), using stubs/standin.p12; the app reaches it with -Dobsaren.redirect=127.0.0.1:<port>.
package fr.obsaren.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

object HttpsStandIn {
    private val password = "changeit".toCharArray()
    private val keys by lazy {
        KeyStore.getInstance("PKCS12").apply { File("stubs/standin.p12").inputStream().use { load(it, password) } }
    }
    val trust by lazy {
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    fun tls(): SSLContext = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
            .keyManagers, arrayOf(trust), null)
    }

    fun certificateSha256() = sha256((keys.getCertificate(keys.aliases().nextElement()) as X509Certificate).encoded)

    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun error(message: String) = JSONObject().put("error", message)

    fun json(exchange: HttpExchange) = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })

    fun serve(exchange: HttpExchange, handler: () -> Pair<Int, Any?>) {
        try {
            val (status, body) = runCatching(handler).getOrElse { 400 to error(it.message ?: "Requête invalide") }
            val bytes = if (body is ByteArray) body else body?.toString()?.toByteArray()
            if (body is JSONObject) exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
            bytes?.let(exchange.responseBody::write)
        } finally {
            exchange.close()
        }
    }

    fun start(port: Int = 0): HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls())
            CloudStandIn.register(this)
            UpdateStandIn.register(this)
            TmdbStandIn.register(this)
            executor = Executors.newCachedThreadPool()
            start()
        }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.firstOrNull()?.toInt() ?: 8443).address.port
        println("HTTPS stand-in on https://127.0.0.1:$port")
        println("Start the app with -Dobsaren.redirect=127.0.0.1:$port -Djavax.net.ssl.trustStore=stubs/standin.p12 " +
            "-Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12")
        println("Confirm a TV pairing code as the phone: CloudStandIn confirm <code> [accountId] $port")
        Thread.currentThread().join()
    }
}
