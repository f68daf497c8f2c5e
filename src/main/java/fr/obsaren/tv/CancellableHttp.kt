/*
 * Reads an OkHttp call's body as text by enqueueing it and blocking on a future, so interrupting
 * the waiting thread cancels the call.
 */
package fr.obsaren.tv

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

import okhttp3.Call

/** Waits for an enqueued call so that interrupting the waiting thread cancels the call. */
object CancellableHttp {
    fun read(call: Call, maxBytes: Int = 32 * 1024 * 1024): String {
        if (Thread.currentThread().isInterrupted) {
            call.cancel()
            throw InterruptedException()
        }
        val result = CompletableFuture<String>()
        call.enqueue(ReadCallback(result, maxBytes))
        try {
            return result.get()
        } catch (e: InterruptedException) {
            call.cancel()
            Thread.currentThread().interrupt()
            throw e
        } catch (e: ExecutionException) {
            // Errors from the callback are rethrown unwrapped, such as the size-limit error.
            throw e.cause ?: e
        }
    }
}
