// Phone-remote client for RemoteHub's local TLS server: pairs with the QR secret or the one-time code, then
// sends keys, text, search and play. The certificate is pinned to the SHA-256 fingerprint the TV advertises
// (QR code, DNS-SD); with no fingerprint it is accepted on loopback only.
package fr.obsaren.tv.stubs

import fr.obsaren.tv.ManualPairing
import java.net.InetAddress
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Pairs with the TV server by secret or one-time code, then posts JSON commands carrying the
 * bearer token kept in token; pairCode stores the issued token only after the TV's own proof over
 * it checks out, and text first fetches state to learn the current inputId, so each text call
 * makes two requests.
 */
class RemoteClient(val host: String, val port: Int, val fingerprint: String, var token: String = "") {
    private val pin = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, type: String) = throw CertificateException()
        override fun checkServerTrusted(chain: Array<X509Certificate>, type: String) {
            val seen = HttpsStandIn.sha256(chain[0].encoded)
            if (if (fingerprint.isEmpty()) !InetAddress.getByName(host).isLoopbackAddress else seen != fingerprint)
                throw CertificateException("Empreinte inattendue : $seen")
        }
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
    private val client = OkHttpClient.Builder()
        .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(pin), null) }.socketFactory, pin)
        .hostnameVerifier { _, _ -> true }.build()

    fun call(path: String, body: JSONObject = JSONObject()): Pair<Int, JSONObject> {
        val request = Request.Builder().url("https://$host:$port$path")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        client.newCall(request.build()).execute().use { return it.code to JSONObject(it.body!!.string().ifBlank { "{}" }) }
    }

    fun pair(secret: String, name: String = "Télécommande stand-in") =
        call("/v1/pair", JSONObject().put("secret", secret).put("name", name)).also { if (it.first == 200) token = it.second.getString("token") }

    fun pairCode(deviceId: String, code: String): Pair<Int, JSONObject> {
        val clean = code.uppercase().filter { it in ManualPairing.ALPHABET }
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        val reply = call("/v1/pair-code", JSONObject().put("nonce", nonce)
            .put("proof", ManualPairing.proof(clean, "client", deviceId, fingerprint, nonce)))
        if (reply.first != 200) return reply
        val issued = reply.second.getString("token")
        if (reply.second.optString("proof") != ManualPairing.proof(clean, "server", deviceId, fingerprint, nonce, issued))
            throw CertificateException("Preuve de la TV invalide")
        token = issued
        return reply
    }

    fun key(key: String) = call("/v1/key", JSONObject().put("key", key))

    fun state() = call("/v1/state")

    fun text(text: String, submit: Boolean = false) =
        call("/v1/text", JSONObject().put("inputId", state().second.optString("inputId")).put("text", text).put("submit", submit))

    fun search(text: String?) = call("/v1/search").let { if (it.first != 200 || text == null) it else text(text, true) }

    fun play(data: JSONObject) = call("/v1/play", data)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 3) {
                "usage: RemoteClient <host:port> <fingerprint|-> pair <secret> | pair-code <deviceId> <code> | " +
                    "key <key> | state | text <text> [submit] | search [text] | play <json> [-Dremote.token=...]"
            }
            val remote = RemoteClient(args[0].substringBeforeLast(':'), args[0].substringAfterLast(':').toInt(),
                args[1].removePrefix("-"), System.getProperty("remote.token").orEmpty())
            val (status, body) = when (args[2]) {
                "pair" -> remote.pair(args[3])
                "pair-code" -> remote.pairCode(args[3], args[4])
                "key" -> remote.key(args[3])
                "state" -> remote.state()
                "text" -> remote.text(args[3], args.getOrNull(4) == "submit")
                "search" -> remote.search(args.getOrNull(3))
                "play" -> remote.play(JSONObject(args[3]))
                else -> error("Commande inconnue : ${args[2]}")
            }
            println("$status $body")
            if (remote.token.isNotEmpty() && args[2].startsWith("pair")) println("-Dremote.token=${remote.token}")
        }
    }
}
