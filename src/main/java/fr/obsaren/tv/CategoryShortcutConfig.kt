/*
 * Checks and builds the JSON stored for a route's shortcut settings. validate accepts only an
 * exact mode/items object, where automatic mode must have no items. It also checks each item's
 * keys, route, label and id list, and returns a fresh copy. automatic and custom build the two
 * accepted shapes.
 */
package fr.obsaren.tv

import org.json.JSONArray
import org.json.JSONObject

object CategoryShortcutConfig {
    val routes = listOf("films", "series", "direct", "kids")

    fun validate(route: String, value: JSONObject): JSONObject {
        require(route in routes)
        // Keys must match exactly, so an extra or missing field fails.
        require(value.keys().asSequence().toSet() == setOf("mode", "items"))
        val items = value.getJSONArray("items")
        require(value.getString("mode") in listOf("automatic", "custom") && items.length() <= CategoryMenus.shortcutLimit(route))
        require(value.getString("mode") != "automatic" || items.length() == 0)
        val seen = mutableSetOf<Pair<String, String>>()
        Store.array(items).forEach { item ->
            require(item.keys().asSequence().toSet() == setOf("category", "label", "route"))
            val itemRoute = item.getString("route")
            val category = item.getString("category")
            val label = item.getString("label")
            // Films may also hold series items, matching the series tiles that tiles adds for
            // brands absent from films. Labels are limited to 60 code points with no control
            // characters.
            require(itemRoute in (if (route == "films") listOf("films", "series") else listOf(route)) &&
                label.isNotBlank() && label.codePointCount(0, label.length) <= 60 && label.none { it < ' ' } &&
                category.length in 1..1024)
            // On direct, the tnt and canal presets are plain keys rather than id lists, so id
            // checks are skipped for them.
            if (!(route == "direct" && category in listOf("tnt", "canal"))) {
                val pattern = when (itemRoute) { "films" -> "film"; "series" -> "serie"; "kids" -> "(?:film|serie)"; else -> "live" }
                val ids = category.split(",")
                val idPattern = Regex("$pattern:[A-Za-z0-9_.-]{1,100}")
                // At most 40 unique ids, each kind:id, with the kind fixed by the item route; kids
                // accepts film or serie.
                require(ids.size <= 40 && ids.distinct().size == ids.size && ids.all(idPattern::matches))
            }
            // Two items with the same route and the same ids in any order are rejected as
            // duplicates.
            require(seen.add(itemRoute to category.split(",").sorted().joinToString(",")))
        }
        return JSONObject(value.toString())
    }

    fun automatic() = JSONObject().put("mode", "automatic").put("items", JSONArray())
    /**
     * Writes only category, label and route, the exact key set validate requires per item.
     */
    fun custom(values: List<CategoryTile>) = JSONObject().put("mode", "custom").put("items", JSONArray(values.map { JSONObject().put("category", it.category).put("label", it.label.trim().take(60)).put("route", it.route) }))
}
