/*
 * Places the update APK and its manifest in an updates folder under the app's files directory,
 * creating the folder on each access. The manifest is wrapped in AtomicFile for replace-on-write.
 * verify checks the cheapest things first: size, then a streamed hash, then the archive's package,
 * version and single signer. Any mismatch fails through require with an IllegalArgumentException.
 */
package fr.obsaren.tv

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest

/** The app-private files of a downloaded self-update, and the checks an APK must pass before it is kept. */
object UpdateFiles {
    /**
     * mkdirs runs on every call and its result is ignored, so a folder that cannot be created only
     * shows up as later file errors.
     */
    fun folder(context: Context): File = File(context.filesDir, "updates").apply { mkdirs() }

    fun apk(context: Context): File = File(folder(context), "update.apk")

    fun manifest(context: Context): AtomicFile = AtomicFile(File(folder(context), "update.json"))

    /** Throws unless [file] is exactly the release: size, SHA-256, package, version and signing certificate. */
    @Suppress("DEPRECATION")
    fun verify(context: Context, file: File, release: UpdateRelease) {
        require(file.length() == release.size) { "Taille du fichier incorrecte." }
        require(sha256(file) == release.sha256) { "Fichier de mise à jour altéré." }
        // Reads package information straight from the archive without installing it; null when the
        // file cannot be parsed.
        val info = context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
        val signers = info?.signatures.orEmpty()
        // Exactly one signer is required; a null info fails the package name test first.
        require(
            info?.packageName == "fr.obsaren.tv" && info.versionCode.toLong() == release.versionCode &&
                signers.size == 1 && certificate(signers[0]) == release.signingCertificateSha256
        ) { "Mise à jour non reconnue." }
    }

    /**
     * Lowercase hex SHA-256 of the encoded signing certificate, in the format the release's
     * signingCertificateSha256 is compared against.
     */
    fun certificate(signer: Signature): String = hex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()))

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB chunks, so the whole APK is never held in memory.
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
