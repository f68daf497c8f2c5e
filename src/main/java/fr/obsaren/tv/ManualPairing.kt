/*
 * Issues a short-lived pairing code and checks that a client proves it knows the code, answering
 * with a fresh token and a server proof. `open` must run first: it sets the code, an expiry 180
 * seconds after the current clock reading, and resets the failure count. `accept` works only while
 * a code is set, before expiry and with fewer than five failures, and a success clears the code.
 * Every method is synchronized because all of them share these three fields.
 */
package fr.obsaren.tv

import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ManualPairing(private val clock: () -> Long = { SystemClock.elapsedRealtime() }) {
    private var code = ""
    private var expires = 0L
    private var failures = 0

    @Synchronized
    fun open(): String {
        val random = SecureRandom()
        // Twelve symbols drawn from a 32-symbol alphabet give 32^12 = 2^60 possible codes.
        code = (1..12).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        expires = clock() + 180_000
        failures = 0
        // Only the returned display form has dashes: "ABCDEFGHJKLM" becomes "ABCD-EFGH-JKLM",
        // while the HMAC key stays undashed.
        return code.chunked(4).joinToString("-")
    }

    @Synchronized
    fun close() {
        code = ""
        expires = 0
    }

    @Synchronized
    fun accept(
        deviceId: String,
        fingerprint: String,
        nonce: String,
        proof: String,
        token: () -> String
    ): Pair<String, String>? {
        // Only `open` resets failures, so after five bad attempts every call is refused until a
        // new code is opened.
        if (code.isEmpty() || clock() >= expires || failures >= 5) return null
        if (!Regex("[0-9a-f]{64}").matches(nonce) || !Regex("[0-9a-f]{64}").matches(proof)) {
            failures++
            return null
        }
        val expected = proof(code, "client", deviceId, fingerprint, nonce).toByteArray()
        // `MessageDigest.isEqual` compares without an early exit on the first differing byte.
        if (!MessageDigest.isEqual(expected, proof.toByteArray())) {
            failures++
            return null
        }
        // The token is created only after the proof matches, and the code is cleared so it cannot
        // pair twice.
        val issuedToken = token()
        val serverProof = proof(code, "server", deviceId, fingerprint, nonce, issuedToken)
        close()
        return issuedToken to serverProof
    }

    companion object {
        const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

        fun proof(
            code: String,
            role: String,
            id: String,
            fingerprint: String,
            nonce: String,
            token: String? = null
        ): String {
            // The role field keeps client and server proofs for the same inputs distinct, and the
            // server proof also covers the issued token.
            val fields = listOf("obsaren-pair-code-v1", role, id, fingerprint, nonce) + listOfNotNull(token)
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(code.toByteArray(), "HmacSHA256"))
            return mac.doFinal(fields.joinToString("\n").toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
}
