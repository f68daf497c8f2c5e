/*
 * Adds a TMDB synopsis, backdrop and horizontal artwork to film and series Title values, and
 * caches each lookup as JSON in a file. presentation hashes the title into a cache key. It then
 * either reuses a fresh cached entry or calls resolve, which searches TMDB in French and English,
 * scores the matching results and fetches details and images for a single clear winner. Entries
 * that resolve without a temporary failure are stored under a lock, pruned to the 512 most
 * recently checked, and saved through a temporary file that is then renamed. The now function
 * supplies the clock for expiry and checked stamps.
 */
package fr.obsaren.tv

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class LandscapeArtwork(
    private val file: File,
    private val request: (String, String) -> JSONObject,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Guards saved, the JSON cache shared by all calls; every read and write of saved happens
    // inside synchronized(lock).
    private val lock = Any()
    // Loaded once at construction; a file over 2 MiB, a missing or unreadable file, or invalid
    // JSON all give an empty cache.
    private val saved = runCatching {
        if (file.length() <= 2_097_152) JSONObject(file.readText()) else JSONObject()
    }.getOrDefault(JSONObject())

    fun presentation(title: Title, token: String): Title {
        // A checked title is returned as is only when its plot language is fr or en; a checked
        // title with no usable plot is looked up again.
        if (title.kind !in setOf("film", "serie") || (title.horizontalArtworkChecked && title.plotLanguage in setOf("fr", "en"))) return title
        val key = key(title)
        val cached = synchronized(lock) {
            // An entry with a valid cover path stays fresh for 30 days, otherwise for 7 days; for
            // example, an entry without a cover checked 10 days ago counts as missing.
            saved.optJSONObject(key)?.takeIf { now() - it.optLong("checked") < if (cover(it.optString("cover")) != null) 30L * 86_400_000 else 7L * 86_400_000 }
        }
        // Without a cached entry or a token nothing can be fetched, so the title passes through
        // unchanged.
        if (cached == null && token.isBlank()) return title
        // A cached entry with policy 0 (its French detail fetch failed) is resolved again when a
        // token exists, and the old entry is passed along so its cover is kept.
        val entry = if (cached != null && (cached.optInt("synopsisPolicy") == 1 || token.isBlank())) cached else {
            val resolved = resolve(title, token, cached)
            // Results flagged temporaryFailure are used for this call but never stored, so the
            // next call retries; if every search failed, resolve throws and the exception leaves
            // presentation.
            if (!resolved.optBoolean("temporaryFailure")) synchronized(lock) {
                saved.put(key, resolved.put("checked", now()))
                // Sorts keys oldest-checked first and removes the surplus beyond 512; for example,
                // 515 entries lose their 3 oldest.
                saved.keys().asSequence().sortedBy { saved.optJSONObject(it)?.optLong("checked") ?: 0L }
                    .take((saved.length() - 512).coerceAtLeast(0)).forEach(saved::remove)
                // Write errors, including a failed rename caught by check, are swallowed; the
                // in-memory cache keeps the update.
                runCatching {
                    file.parentFile?.mkdirs()
                    val temporary = File(file.parentFile, "${file.name}.tmp")
                    temporary.writeText(saved.toString())
                    check(temporary.renameTo(file))
                }
            }
            resolved
        }
        val policy = entry.optInt("synopsisPolicy")
        val plot = entry.optString("plot")
        // A plot is kept only under policy 1 with language fr or en; otherwise plot and language
        // are blanked before merging.
        val language = entry.optString("plotLanguage").takeIf { policy == 1 && it in setOf("fr", "en") }.orEmpty()
        val synopsized = title.copy(
            plot = if (language.isBlank()) "" else plot,
            plotLanguage = language,
        )
        return PreferredSynopsis.merge(title, synopsized).copy(
            backdrop = title.backdrop.ifBlank {
                cover(entry.optString("backdrop"))?.let { "https://image.tmdb.org/t/p/w1280$it" }.orEmpty()
            },
            horizontalArtwork = title.horizontalArtwork.ifBlank {
                cover(entry.optString("cover"))?.let { "https://image.tmdb.org/t/p/w780$it" }.orEmpty()
            },
            // Record that this title was already checked.
            horizontalArtworkChecked = true,
        )
    }

    private fun resolve(title: Title, token: String, previous: JSONObject?): JSONObject {
        val movie = title.kind == "film"
        val kind = if (movie) "movie" else "tv"
        val names = if (movie) listOf("title", "original_title") else listOf("name", "original_name")
        // File names of the title's own poster and backdrop, used to favour results that share
        // that artwork.
        val publicArtwork = listOf(title.poster, title.backdrop)
            .filter { it.isNotBlank() }
            .map { it.substringAfterLast('/') }
            .toSet()
        val candidates = linkedMapOf<Int, Candidate>()
        var completeSearch = false
        // Both language searches feed one candidate map; a failed request skips that language, and
        // the lookup succeeds if at least one search completed.
        listOf("fr-FR", "en-US").forEach { language ->
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val results = try {
                val query = URLEncoder.encode(title.name, "UTF-8")
                request(
                    "https://api.themoviedb.org/3/search/$kind?query=$query&language=$language&include_adult=false",
                    token,
                )
            } catch (cancelled: InterruptedException) {
                throw cancelled
            } catch (_: Exception) {
                return@forEach
            }
            Store.array(results.optJSONArray("results") ?: JSONArray()).take(20).forEach { item ->
                val id = item.optInt("id")
                if (id <= 0 || item.optBoolean("adult")) return@forEach
                // Results whose display or original name does not normalize to the title's name
                // are dropped.
                if (names.none { normalized(item.optString(it)) == normalized(title.name) }) return@forEach
                val releaseYear = item.optString(if (movie) "release_date" else "first_air_date").take(4)
                // The year is compared only when both years parse; for example, 2010 against 2012
                // is rejected, while 2010 against 2011 is kept.
                if (title.year.toIntOrNull() != null && releaseYear.toIntOrNull() != null && abs(title.year.toInt() - releaseYear.toInt()) > 1) return@forEach
                val sameArtwork = listOf("poster_path", "backdrop_path").any {
                    item.optString(it).substringAfterLast('/') in publicArtwork
                }
                // Shared artwork adds 4 and an exact year adds 2; for example, the same poster
                // with year 2011 against 2010 scores 4.
                val score = (if (sameArtwork) 4 else 0) + if (releaseYear == title.year && releaseYear.isNotBlank()) 2 else 0
                val existing = candidates[id]
                // A repeated id keeps its higher score and first-seen row, and stores each
                // language's overview separately.
                candidates[id] = Candidate(
                    maxOf(score, existing?.score ?: 0),
                    existing?.row ?: item,
                    if (language == "fr-FR") overview(item) else existing?.french,
                    if (language == "en-US") overview(item) else existing?.english,
                )
            }
            completeSearch = true
        }
        check(completeSearch) { "Artwork lookup unavailable" }
        // Copies the previous entry so its cover and backdrop survive, then resets the plot and
        // assumes policy 1 until a fetch fails.
        val entry = if (previous != null) JSONObject(previous.toString()) else JSONObject()
        entry.put("plot", "").put("plotLanguage", "").put("synopsisPolicy", 1)
        val ranked = candidates.entries.sortedByDescending { it.value.score }
        // A tie at the top score, or no candidates, returns the entry with an empty plot and
        // policy 1, and that entry is cached.
        val best = ranked.firstOrNull()?.takeIf { ranked.size == 1 || it.value.score != ranked[1].value.score } ?: return entry
        var french = best.value.french
        var fallback = best.value.english
        // Fetches French details when the search gave no French overview; an id mismatch counts as
        // failure, which sets policy 0.
        if (french == null) try {
            val detail = request("https://api.themoviedb.org/3/$kind/${best.key}?language=fr-FR", token)
            check(detail.optInt("id") == best.key)
            french = overview(detail)
        } catch (cancelled: InterruptedException) {
            throw cancelled
        } catch (_: Exception) { entry.put("synopsisPolicy", 0).put("temporaryFailure", true) }
        // Fetches English details only when the French overview is blank and no English text is
        // known yet.
        if (french != null && french.isBlank() && fallback == null) try {
            val detail = request("https://api.themoviedb.org/3/$kind/${best.key}?language=en-US", token)
            check(detail.optInt("id") == best.key)
            fallback = overview(detail)
        } catch (cancelled: InterruptedException) {
            throw cancelled
        } catch (_: Exception) { entry.put("temporaryFailure", true) }
        // The plot is the French text, or the English fallback when the French is blank; its
        // language is "" when both are empty.
        french?.let {
            val plot = it.ifBlank { fallback.orEmpty() }
            entry.put("plot", plot).put("plotLanguage", if (it.isNotBlank()) "fr" else if (plot.isNotBlank()) "en" else "")
        }
        if (previous == null) {
            // Cover art is resolved only for brand-new metadata.
            try {
                entry.put("cover", choose(request("https://api.themoviedb.org/3/$kind/${best.key}/images?include_image_language=fr,en,null", token)))
            } catch (cancelled: InterruptedException) {
                throw cancelled
            } catch (_: Exception) { entry.put("temporaryFailure", true) }
            entry.put("backdrop", cover(best.value.row.optString("backdrop_path")) ?: "")
        }
        return entry
    }

    private data class Candidate(val score: Int, val row: JSONObject, val french: String?, val english: String?)

    // Hashes a version tag with kind, name, year, poster and backdrop; changing any of these gives
    // a new key, and old entries age out through pruning.
    private fun key(title: Title): String {
        val value = listOf("horizontal-v2", title.kind, title.name, title.year, title.poster, title.backdrop)
            .joinToString("\n").toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
    }

    // Both JSON null and the literal text "null" give an empty overview.
    private fun overview(row: JSONObject): String = if (row.isNull("overview")) "" else row.optString("overview").clean().takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

    companion object {
        // Matches a single path segment with an alphanumeric name, for example "/abc123.jpg";
        // "/a/b.jpg" and "abc.jpg" fail.
        private val coverPattern = Regex("/[A-Za-z0-9]+\\.(jpg|png|webp)")

        private fun cover(value: String): String? = value.takeIf { coverPattern.matches(it) }

        // Characters outside a-z and 0-9 that remain after fold are removed, so spacing and
        // punctuation do not block a match.
        private fun normalized(value: String): String =
            value.fold().replace(Regex("[^a-z0-9]"), "")

        // Keeps backdrops tagged fr, en or no language with a valid path, at least 640×360 and
        // within 0.12 of 16:9; for example, 1280×720 passes, while 1920×1200 (ratio 1.6) fails.
        // Returns "" when none remain.
        fun choose(images: JSONObject): String {
            val wanted = setOf("fr", "en")
            return Store.array(images.optJSONArray("backdrops") ?: JSONArray())
                .filter { it.isNull("iso_639_1") || it.optString("iso_639_1") in wanted }
                .filter { cover(it.optString("file_path").orEmpty()) != null }
                .filter { it.optInt("width") >= 640 && it.optInt("height") >= 360 }
                .filter { abs(it.optInt("width").toDouble() / it.optInt("height") - 16.0 / 9) <= 0.12 }
                .maxWithOrNull(compareBy(
                    {
                        // Ranks first by language (fr over en over none), then by vote count, vote
                        // average and width.
                        when (it.optString("iso_639_1")) {
                            "fr" -> 2
                            "en" -> 1
                            else -> 0
                        }
                    },
                    { it.optInt("vote_count") },
                    { it.optDouble("vote_average") },
                    { it.optInt("width") },
                ))
                ?.optString("file_path")
                .orEmpty()
        }
    }
}
