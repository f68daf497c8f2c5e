/*
 * Models one update release and converts it to and from its JSON manifest form. parse checks a
 * decoded object strictly and fails with IllegalArgumentException on any mismatch. The key set
 * must match exactly, the schema, channel and package values are fixed, and each field must pass a
 * range or pattern check. json writes the same ten keys back, so a release that came from parse
 * serializes to something parse accepts again. newerThan decides whether such a release applies to
 * the running install.
 */
package fr.obsaren.tv

import kotlin.math.abs
import org.json.JSONObject

data class UpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val size: Long,
    val sha256: String,
    val signingCertificateSha256: String,
    val notes: String,
) {
    /**
     * Emits the same constant schema, channel and package values that parse demands, so the stored
     * manifest stays parseable.
     */
    fun json() = JSONObject()
        .put("schema", 1)
        .put("channel", "tv-personal")
        .put("packageName", "fr.obsaren.tv")
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("minSdk", minSdk)
        .put("size", size)
        .put("sha256", sha256)
        .put("signingCertificateSha256", signingCertificateSha256)
        .put("notes", notes)

    /**
     * True only for a higher versionCode, a minSdk not above the device sdk and the same
     * certificate digest; e.g. code 12 with minSdk 26 passes for current 11 on sdk 30 but not for
     * current 12.
     */
    fun newerThan(current: Long, sdk: Int, certificate: String) =
        versionCode > current && minSdk <= sdk && signingCertificateSha256 == certificate

    companion object {
        /**
         * 100 MiB, i.e. 104,857,600 bytes, the largest size parse accepts.
         */
        const val MAX_APK_BYTES = 100L * 1024L * 1024L

        fun parse(value: JSONObject): UpdateRelease {
            val keys = setOf(
                "schema",
                "channel",
                "packageName",
                "versionCode",
                "versionName",
                "minSdk",
                "size",
                "sha256",
                "signingCertificateSha256",
                "notes",
            )
            // Exact set equality rejects both missing and extra keys.
            require(value.keys().asSequence().toSet() == keys)
            require(value.number("schema") == 1L && value["channel"] == "tv-personal" &&
                value["packageName"] == "fr.obsaren.tv")
            val versionCode = value.number("versionCode")
            val minSdk = value.number("minSdk")
            val size = value.number("size")
            // Keeping versionCode within Int range and minSdk within 26..100 makes the later toInt
            // conversion lossless.
            require(versionCode in 1L..Int.MAX_VALUE.toLong() && minSdk in 26L..100L && size in 1L..MAX_APK_BYTES)
            val versionName = value.string("versionName")
            val sha256 = value.string("sha256")
            val signingCertificateSha256 = value.string("signingCertificateSha256")
            val notes = value.string("notes")
            // Three dotted numbers with an optional hyphen suffix, e.g. 1.4.2 or 1.4.2-rc.1.
            require(versionName.length <= 60 && versionName.matches(Regex("""\d+\.\d+\.\d+(?:-[a-zA-Z0-9.-]+)?""")))
            // 64 lowercase hex characters, the length of a SHA-256 digest written in hex.
            require(sha256.matches(Regex("[a-f0-9]{64}")))
            require(signingCertificateSha256.matches(Regex("[a-f0-9]{64}")))
            // Tabs and line feeds are allowed in notes; other control characters are not.
            require(notes.length <= 2_000 &&
                notes.none { it in '\u0000'..'\u0008' || it in '\u000b'..'\u001f' || it == '\u007f' })
            return UpdateRelease(
                versionCode = versionCode,
                versionName = versionName,
                minSdk = minSdk.toInt(),
                size = size,
                sha256 = sha256,
                signingCertificateSha256 = signingCertificateSha256,
                notes = notes,
            )
        }

        /**
         * Accepts only finite integral numbers: NaN fails the comparison, and 2.5 becomes 2 via
         * toLong, so 2.0 != 2.5 rejects it; a string such as "3" fails the cast.
         */
        private fun JSONObject.number(name: String): Long {
            val number = requireNotNull(get(name) as? Number)
            require(abs(number.toDouble()) <= Double.MAX_VALUE && number.toDouble() == number.toLong().toDouble())
            return number.toLong()
        }

        /**
         * A missing key makes get throw, and a non-string value fails the cast.
         */
        private fun JSONObject.string(name: String) =
            requireNotNull(get(name) as? String)
    }
}
