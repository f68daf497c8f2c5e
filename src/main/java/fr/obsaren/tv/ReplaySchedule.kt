/*
 * Turns archive programme rows into replay titles, serialises and rebuilds those titles, and
 * splits a replay at a minute boundary for resuming. programme builds a Title from a channel and a
 * JSON row, shared and restore write and validate the same fields, slice derives a new start text
 * and remaining length, and day groups titles by local date. Title times are epoch seconds, while
 * slice positions are milliseconds.
 */
package fr.obsaren.tv

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Base64
import org.json.JSONObject

object ReplaySchedule {
    /**
     * Compared in epoch seconds, like the replayExpires values set by programme and restore.
     */
    fun available(title: Title, now: Long = System.currentTimeMillis() / 1_000): Boolean =
        title.kind == "replay" && title.replayExpires > now

    fun programme(channel: Title, row: JSONObject, now: Long = System.currentTimeMillis() / 1_000): Title? {
        val start = row.optLong("start_timestamp")
        val stop = row.optLong("stop_timestamp", row.optLong("end_timestamp"))
        // Rounds up to whole minutes: a 3601-second programme gives 61.
        val minutes = ((stop - start + 59) / 60).toInt()
        // Rejects rows without archive, with zero, future or inverted spans, longer than a day,
        // older than the channel's archive window, or whose start text does not normalise to the
        // YYYY-MM-DD:HH-MM shape.
        if (channel.archiveDays <= 0 || row.optInt("has_archive") != 1 || start <= 0 || stop > now || stop <= start ||
            minutes !in 1..1_440 || start <= now - channel.archiveDays * 86_400L ||
            !Regex("""\d{4}-\d{2}-\d{2}:\d{2}-\d{2}""").matches(row.optString("start").take(16).replace(' ', ':').take(13) +
                row.optString("start").take(16).replace(' ', ':').drop(13).replace(':', '-'))) return null
        // The start text keeps 16 characters, turns the space into a colon and the later colon
        // into a dash, so "YYYY-MM-DD HH:MM:SS" becomes "YYYY-MM-DD:HH-MM"; the id joins the
        // source id and start seconds, which restore checks again.
        return Title(
            id = "replay:${channel.sourceId}:$start", sourceId = channel.sourceId, kind = "replay",
            name = row.decode("title").ifBlank { "Émission" }, categoryId = channel.categoryId,
            category = channel.name, poster = row.optString("programme_image").takeIf { it.startsWith("http") } ?: channel.poster,
            backdrop = row.optString("backdrop_path").takeIf { it.startsWith("http") }.orEmpty(), extension = "m3u8",
            plot = row.decode("description").takeUnless { it.equals("No Description Info", true) }.orEmpty(),
            genre = row.optString("genre").clean(), added = start, replayStart = row.optString("start").take(16).replace(' ', ':').take(13) +
                row.optString("start").take(16).replace(' ', ':').drop(13).replace(':', '-'),
            replayMinutes = minutes, replayExpires = start + channel.archiveDays * 86_400L,
            minimumAge = maxOf(channel.minimumAge, ageClassification(row)),
        )
    }

    // Falls back to the raw value when it is not valid Base64.
    private fun JSONObject.decode(name: String): String {
        val value = optString(name)
        val decoded = try {
            String(Base64.getDecoder().decode(value), Charsets.UTF_8)
        } catch (_: Exception) {
            value
        }
        return decoded.clean()
    }

    /**
     * Carries over a known backdrop when a refreshed copy of the same title arrives without one.
     */
    fun preserveArtwork(incoming: Title, previous: Title?): Title =
        if (incoming.backdrop.isBlank() && previous != null && previous.id == incoming.id &&
            previous.backdrop.isNotBlank()
        ) incoming.copy(backdrop = previous.backdrop) else incoming

    fun shared(title: Title): JSONObject {
        // Only the file path after the fixed image prefix is kept; any other backdrop yields an
        // empty string, which the pattern check below leaves out.
        val artwork = title.backdrop.substringAfter("https://image.tmdb.org/t/p/w780", "")
        return JSONObject().put("channelId", title.sourceId).put("channelName", title.category.take(300))
            .put("start", title.added).put("startText", title.replayStart).put("minutes", title.replayMinutes)
            .put("expires", title.replayExpires).put("minimumAge", title.minimumAge).apply {
                if (artwork.matches(Regex("""/[A-Za-z0-9]+\.(jpg|png)"""))) put("artwork", artwork)
            }
    }

    /**
     * Accepts only a numeric channel, an id rebuilt exactly from channel and start, 1 to 1440
     * minutes, and an expiry after start but no more than 30 days later.
     */
    fun restore(id: String, name: String, value: JSONObject): Title? {
        val channel = value.optString("channelId")
        val start = value.optLong("start")
        val minutes = value.optInt("minutes")
        val expires = value.optLong("expires")
        if (!channel.matches(Regex("""\d+""")) || start <= 0 || id != "replay:$channel:$start" ||
            minutes !in 1..1_440 || expires <= start || expires > start + 2_592_000) return null
        // Strict parsing refuses impossible values such as hour 25, so only real times survive.
        val startText = value.optString("startText").takeIf {
            runCatching {
                LocalDateTime.parse(it, DateTimeFormatter.ofPattern("uuuu-MM-dd:HH-mm")
                    .withResolverStyle(ResolverStyle.STRICT))
            }.isSuccess
        } ?: return null
        val artwork = value.optString("artwork").takeIf { it.matches(Regex("""/[A-Za-z0-9]+\.(jpg|png)""")) }
        return Title(
            id, channel, "replay", name, "", value.optString("channelName"),
            backdrop = artwork?.let { "https://image.tmdb.org/t/p/w780$it" }.orEmpty(), extension = "m3u8",
            added = start, replayStart = startText, replayMinutes = minutes, replayExpires = expires,
            minimumAge = value.optInt("minimumAge"),
        )
    }

    /**
     * offsetMs is the minute-aligned part of the position, already moved into the title's start;
     * positionMs is the remainder within that minute.
     */
    data class Slice(val title: Title, val offsetMs: Long, val positionMs: Long)

    fun slice(title: Title, positionMs: Long): Slice {
        require(title.kind == "replay" && title.replayMinutes in 1..1_440)
        /**
         * Keeps the position inside the programme and one millisecond short of its end, so at
         * least one minute remains.
         */
        val bounded = positionMs.coerceIn(0, title.replayMinutes * 60_000L - 1)
        val minute = (bounded / 60_000).toInt()
        val formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd:HH-mm")
            .withResolverStyle(ResolverStyle.STRICT)
        val start = LocalDateTime.parse(title.replayStart, formatter).plusMinutes(minute.toLong()).format(formatter)
        /**
         * Example: 125000 ms gives minute 2, a start two minutes later, two fewer replay minutes,
         * offset 120000 and position 5000.
         */
        return Slice(title.copy(replayStart = start, replayMinutes = title.replayMinutes - minute), minute * 60_000L, bounded % 60_000)
    }

    /**
     * Reads the start seconds stored in added and converts them in the given zone.
     */
    fun day(title: Title, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochSecond(title.added).atZone(zone).toLocalDate()
}
