/*
 * Decrypts a Base64 AES-256-GCM ciphertext into a string once, on the first token() call. The
 * 32-byte key is the byte-wise XOR of pad and localityNonce(), the IV is the decoded nonce, and a
 * 128-bit tag is checked, so doFinal throws when the key, IV or ciphertext do not match.
 */
package fr.obsaren.tv

import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Le jeton TMDb embarqué dans l'APK, chiffré AES-256-GCM.
 * La clé est le XOR de [pad] et de [localityNonce].
 */
object EmbeddedTmdb {
    private val pad = ByteArray(32) // placeholder
    private val nonce =
        "XF94HEAxIG/4LjeV" // 12 octets, Base64, public
    private val blob =
        "lvfn5h/ydYvoamxYpADXnN78QPbBiPylOQteWRiIxKANPVKuf/hYRS4eM+TYnJyqqMxtNVckMvKyYlwQE1eg/CIgpDDRWY/zuKKx6IGQMDPQ3rAYOBrDDWumae+TW/NrcAm5Xn5bSO2EUmMQ8FGhuUIMlLkppn8N9gb6O66jcsIk41EkRTiqfppN6qnfjgrQmDnfA044N+xj28Wggp9BOhxacYcLCteD6gohwtQphbAjVoFFhy2Q4ppOb+cHJCP3iBrLXtzpcChzaYoJn34Y6N/H9DB/1ck2npLtQQE3CxYRWvFzBKluxMGegkCBraxErqZ1vlP2QIrsthEsnrAT"

    /**
     * A failed decryption is not cached by lazy, so each later token() call retries and throws
     * again.
     */
    private val value: String by lazy {
        val key = ByteArray(32) { (pad[it].toInt() xor localityNonce()[it].toInt()).toByte() }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, Base64.getDecoder().decode(nonce))
        )
        // String() decodes the plaintext with the platform default charset.
        String(c.doFinal(Base64.getDecoder().decode(blob)))
    }

    private fun localityNonce() = ByteArray(32) // placeholder

    fun token(): String = value
}
