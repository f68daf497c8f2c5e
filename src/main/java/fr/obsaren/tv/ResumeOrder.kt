/*
 * Orders resume rows by newest local update, then higher revision, then ascending id, with missing
 * values treated as zero or empty.
 */
package fr.obsaren.tv

import org.json.JSONObject

object ResumeOrder {
    fun sorted(rows: List<JSONObject>): List<JSONObject> = rows.sortedWith(
        compareByDescending<JSONObject> { it.optLong("localUpdated") }
            .thenByDescending { it.optLong("revision") }
            .thenBy { it.optString("id") },
    )
}
