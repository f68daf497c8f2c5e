/*
 * Holds one guide entry with start and end in epoch seconds, and formats them as a French weekday
 * abbreviation with the start time, followed by the end time.
 */
package fr.obsaren.tv

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

data class LiveProgramme(
    val title: String,
    val description: String,
    val start: Long,
    val end: Long,
) {
    fun timeRange(zone: ZoneId = ZoneId.systemDefault()): String {
        val startFormatter = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.FRANCE).withZone(zone)
        // The end omits the weekday, even when a programme crosses midnight.
        val endFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
        return "${startFormatter.format(Instant.ofEpochSecond(start))}" +
            " – ${endFormatter.format(Instant.ofEpochSecond(end))}"
    }
}
