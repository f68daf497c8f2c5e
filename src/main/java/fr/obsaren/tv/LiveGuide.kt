/*
 * Turns a JSON array of guide rows into at most 40 programmes that have not yet ended, sorted by
 * start. A row is kept only if it has a positive start, an end after both start and now, and a
 * non-blank title. Text fields go through decode, which tries Base64 and otherwise keeps the raw
 * string.
 */
package fr.obsaren.tv

import java.util.Base64
import org.json.JSONArray

object LiveGuide {
    fun parse(rows: JSONArray, now: Long = System.currentTimeMillis() / 1000): List<LiveProgramme> {
        val programmes = (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            val start = row.optLong("start_timestamp")
            // stop_timestamp takes priority over end_timestamp; if both are missing, end is 0 and
            // the check below rejects the row.
            val end = row.optLong("stop_timestamp", row.optLong("end_timestamp"))
            val title = decode(row.optString("title")).take(300)
            if (start <= 0 || end <= start || end <= now || title.isBlank()) return@mapNotNull null
            LiveProgramme(
                title = title,
                description = decode(row.optString("description"))
                    .take(3_000)
                    .takeUnless { it.equals("No Description Info", true) }.orEmpty(),
                start = start,
                end = end,
            )
        }
        // Rows with the same start and title are duplicates, and only the first is kept; the cap
        // keeps the 40 earliest.
        return programmes.distinctBy { it.start to it.title }.sortedBy { it.start }.take(40)
    }

    // Fields may be Base64-encoded; keep the raw value when decoding yields unreadable text.
    private fun decode(value: String): String {
        val decoded = try {
            String(Base64.getDecoder().decode(value), Charsets.UTF_8)
        } catch (e: Exception) {
            value
        }
        // A replacement character or a control character other than newline, carriage return or
        // tab makes the decoded text unreadable.
        val readable = decoded.all { it != '\uFFFD' && (!it.isISOControl() || it in "\n\r\t") }
        return clean(if (readable) decoded else value)
    }
}
