/*
 * Completes a future with the response body decoded as UTF-8, or with the error met while reading
 * it. CancellableHttp blocks on that future.
 */
package fr.obsaren.tv

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CompletableFuture

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ReadCallback(
    private val result: CompletableFuture<String>,
    private val maxBytes: Int,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        result.completeExceptionally(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The use call closes the response on every path, including the errors thrown below.
            val text = response.use {
                if (!it.isSuccessful) throw IllegalStateException("Le service est indisponible. Réessayez.")
                val input = it.body?.byteStream() ?: throw IllegalStateException("Réponse vide.")
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The limit is checked before each chunk is written, so a body one byte over
                    // the limit fails without being fully buffered.
                    if (output.size() + count > maxBytes)
                        throw IllegalStateException("Catalogue trop volumineux.")
                    output.write(buffer, 0, count)
                }
                String(output.toByteArray(), Charsets.UTF_8)
            }
            result.complete(text)
        } catch (e: Exception) {
            result.completeExceptionally(e)
        }
    }
}
