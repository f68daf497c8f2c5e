/*
 * Turns the text of an M3U playlist into a Catalogue of titles and categories. parse reads the
 * lines once, holding the name and attributes of the last #EXTINF entry as pending until the next
 * non-comment line supplies its URL, which consumes or drops that entry. mediaUrl checks that URL
 * and resolves it against the playlist address, and identifier derives stable numeric ids from
 * strings.
 */
package fr.obsaren.tv

import java.security.MessageDigest
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object M3uPlaylist {
    /**
     * Splits at the first comma outside quotes, so quoted attribute values may contain commas;
     * everything after that comma is the display name.
     */
    private val info = Regex("^#EXTINF:((?:[^,\"']|\"[^\"]*\"|'[^']*')*),(.*)$")
    /**
     * A value is double-quoted, single-quoted or bare up to whitespace, and lands in group 2, 3 or
     * 4 respectively.
     */
    private val attribute = Regex("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s]+))")

    /**
     * Keeps the first 15 hex digits (60 bits), so the Long is always non-negative, and equal
     * inputs give equal ids.
     */
    fun identifier(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(15)
            .toLong(16)
            .toString()

    fun mediaUrl(raw: String, base: HttpUrl? = null): HttpUrl {
        require(raw.length <= 8_192 && raw.none { it.code < 32 || it == '|' }) { "URL M3U invalide." }
        // A relative raw is resolved against base; without a base only an absolute http or https
        // URL parses.
        val url = base?.resolve(raw) ?: raw.toHttpUrlOrNull()
            ?: error("URL M3U invalide.")
        require(
            url.username.isEmpty() && url.password.isEmpty() &&
                url.host !in setOf("localhost", "127.0.0.1", "0.0.0.0", "::1") &&
                !url.host.endsWith(".local") && !url.host.endsWith(".internal")
        ) {
            "URL M3U invalide."
        }
        // Dropping the fragment makes links that differ only after '#' identical, so they are
        // deduplicated during parsing.
        return url.newBuilder().fragment(null).build()
    }

    fun parse(text: String, base: HttpUrl): Catalogue {
        val lines = text.removePrefix("\uFEFF").lineSequence().iterator()
        // The header must be the first line once a leading BOM is removed.
        require(lines.hasNext() && lines.next().trim().startsWith("#EXTM3U")) {
            "Ce lien ne contient pas de playlist M3U."
        }

        var pending: Pair<String, Map<String, String>>? = null
        var inheritedGroup = ""
        val titles = ArrayList<Title>()
        val categories = LinkedHashMap<String, Category>()
        val urls = LinkedHashSet<String>()

        for (rawLine in lines) {
            val line = rawLine.trim()
            // This returns at once, discarding any titles already collected.
            if (line.startsWith("#EXT-X-")) {
                // An HLS media playlist is exposed as a single live stream.
                val categoryId = identifier("Autres")
                val sourceId = identifier(base.toString())
                return Catalogue(
                    listOf(
                        Title(
                            id = "live:$sourceId",
                            sourceId = sourceId,
                            kind = "live",
                            name = "Flux HLS",
                            categoryId = categoryId,
                            category = "Autres",
                            extension = "m3u8",
                            directUrl = base.toString()
                        )
                    ),
                    listOf(Category(categoryId, "Autres", "live")),
                    System.currentTimeMillis()
                )
            }
            if (line.startsWith("#EXTINF:")) {
                pending = info.matchEntire(line)?.let {
                    val attributes = buildMap {
                        attribute.findAll(it.groupValues[1]).forEach { found ->
                            val key = found.groupValues[1].lowercase(Locale.ROOT)
                            // The regex guarantees exactly one alternative matched, so this never
                            // throws.
                            val value = (2..4).firstNotNullOf { index -> found.groups[index]?.value }
                            put(key, value)
                        }
                    }
                    val name = it.groupValues[2].trim().ifEmpty { attributes["tvg-name"].orEmpty().trim() }
                    val groupTitle = attributes["group-title"].orEmpty().trim()
                    inheritedGroup = groupTitle
                    name to attributes
                }
                // Without a pending entry the next URL line is skipped anyway.
                if (pending == null) inheritedGroup = ""
                continue
            }
            // #EXTGRP only overrides the group of an entry that is still pending.
            if (line.startsWith("#EXTGRP:") && pending != null) {
                inheritedGroup = line.drop(8).trim()
                continue
            }
            if (line.isEmpty() || line.startsWith("#")) continue

            val (name, attributes) = pending ?: continue
            if (name.isEmpty()) {
                pending = null
                continue
            }
            // An unusable or repeated URL drops the pending entry.
            val media = runCatching { mediaUrl(line, base) }.getOrNull()
            if (media == null || !urls.add(media.toString())) {
                pending = null
                continue
            }

            val path = media.encodedPath.lowercase(Locale.ROOT)
            // "/live/a/b.m3u8" gives "m3u8"; "/live/123" has no dot and defaults to "ts".
            val extension = path.substringAfterLast('/').substringAfterLast('.', "ts")
            val movie = attributes["tvg-type"]?.lowercase(Locale.ROOT) in setOf("movie", "vod", "video") ||
                "/movie/" in path || extension in setOf("mp4", "mkv", "avi", "m4v", "webm")
            val kind = if (movie) "film" else "live"
            // The category key includes the kind, so one group name can appear as both a live and
            // a film category.
            val categoryName = inheritedGroup.take(150).ifEmpty { "Autres" }
            val categoryId = identifier(categoryName)
            val titleId = identifier(media.toString())
            categories["$kind:$categoryId"] = Category(categoryId, categoryName, kind)
            // A logo must pass the same URL checks; otherwise the poster stays empty.
            val poster = attributes["tvg-logo"]?.takeIf { it.isNotBlank() }
                ?.let { logo -> runCatching { mediaUrl(logo, base).toString() }.getOrNull() }

            titles += Title(
                id = "$kind:$titleId",
                sourceId = titleId,
                kind = kind,
                name = name.clean().take(300),
                categoryId = categoryId,
                category = categoryName.clean(),
                poster = poster.orEmpty(),
                extension = extension.safeExtension(),
                directUrl = media.toString()
            )
            pending = null
            // Checked after adding, so adding the 200,001st title throws.
            require(titles.size <= 200_000) { "Playlist trop volumineuse." }
        }

        require(titles.isNotEmpty()) { "Cette playlist ne contient aucun flux HTTP ou HTTPS lisible." }
        return Catalogue(titles, categories.values.toList(), System.currentTimeMillis())
    }
}
