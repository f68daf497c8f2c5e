/*
 * Builds a title preview in stages: it fetches detail, merges it with the given title, looks up a
 * trailer, then refreshes artwork. The ready callback fires once the trailer is known, and
 * enriched fires later only when artwork changes the title. Cancellation is checked between stages
 * and ends the work without further callbacks.
 */
package fr.obsaren.tv

import java.util.concurrent.CancellationException

class SlidePreviewPreparation(private val source: (Title) -> Detail, private val allowed: (Title) -> Boolean, private val trailer: (Title) -> String?, private val artwork: (Title) -> Title, private val tolerateLookupFailure: Boolean = true, private val cancelled: () -> Boolean = { Thread.currentThread().isInterrupted }) {
    private class LookupUnavailable : RuntimeException()
    @Suppress("TooGenericExceptionCaught")
    private fun <T> recover(fallback: T, optional: Boolean = false, block: () -> T): T = try { block() } catch (error: InterruptedException) { throw error } catch (error: CancellationException) { throw error } catch (error: Exception) {
        if (optional || tolerateLookupFailure) fallback else throw LookupUnavailable()
    }

    @Suppress("TooGenericExceptionCaught")
    fun prepare(title: Title, ready: (Detail, String?) -> Unit, enriched: (Detail) -> Unit) {
        try {
            if (cancelled()) return
            val detail = recover(Detail(title)) { source(title) }
            val preferred = PreferredSynopsis.merge(detail.title, title)
            // Blank artwork fields in the detail fall back to the given title, and the checked
            // flag stays set if either side set it.
            val merged = detail.copy(title = preferred.copy(
                poster = detail.title.poster.takeIf(String::isNotBlank) ?: title.poster,
                backdrop = detail.title.backdrop.takeIf(String::isNotBlank) ?: title.backdrop,
                horizontalArtwork = detail.title.horizontalArtwork.takeIf(String::isNotBlank) ?: title.horizontalArtwork,
                horizontalArtworkChecked = detail.title.horizontalArtworkChecked || title.horizontalArtworkChecked,
            ))
            if (cancelled()) return
            // A title that is not allowed gets ready with no trailer and never reaches the artwork
            // step.
            if (!allowed(merged.title)) return ready(merged, null)
            val trailerKey = recover<String?>(null) { trailer(merged.title) }
            if (cancelled()) return
            ready(merged, trailerKey)
            if (cancelled()) return
            val refreshed = recover(merged.title, optional = true) { artwork(merged.title) }
            if (cancelled() || refreshed == merged.title) return
            enriched(merged.copy(title = refreshed))
        } catch (error: InterruptedException) {
            // Restores the interrupt flag so the calling thread still sees it.
            Thread.currentThread().interrupt()
        } catch (error: CancellationException) {
            return
        } catch (error: LookupUnavailable) {
            return
        }
    }
}
