/*
 * Builds the category shortcut tiles for each route (films, series, kids, direct) from a flat
 * category list. `available` filters categories by kind and by name patterns for a route. `tiles`
 * derives the automatic set: an all tile, one tile per matching brand and a year tile.
 * `shortcutOptions` widens that set with presets and one tile per category, and `shortcuts`
 * matches a saved selection against those options. A tile's category field is a comma-joined list
 * of kind:id keys, and duplicates are found by route plus the sorted key list, so id order never
 * makes two tiles differ.
 */
package fr.obsaren.tv

object CategoryMenus {
    private val kids = Regex("kids|enfant|jeunesse")
    /**
     * Tested against the folded name, and the end anchor means only names ending in "france hd" or
     * "france sd" are dropped from the direct route.
     */
    private val lowQuality = Regex("france (hd|sd)$")
    // Leading "|TAG|" style prefixes in category names
    private val prefixes = Regex("^(?:\\|[^|]{1,12})+\\|\\s*")
    /**
     * Each entry is a service key, a display label and the pattern tested on a folded name; list
     * order decides which brand wins in logoForCategory and the order of brand tiles.
     */
    private val brands = listOf(
        Triple("netflix", "Netflix", Regex("netflix")),
        Triple("primevideo", "Amazon Prime Video", Regex("amazon|prime")),
        Triple("appletv", "Apple TV+", Regex("apple")),
        Triple("paramountplus", "Paramount+", Regex("paramount")),
        Triple("disneyplus", "Disney+", Regex("disney")),
        Triple("hbomax", "HBO Max", Regex("\\bhbo\\b|\\bmax\\b")),
    )

    /**
     * Returns a logo key, or an empty string when nothing matches. Marvel and DC are checked
     * first, so a folded name containing both words gets "marveldc"; canal plus is tested before
     * the brand list.
     */
    fun logoForCategory(name: String): String {
        val folded = name.fold()
        val marvel = Regex("\\bmarvel\\b").containsMatchIn(folded)
        val dc = Regex("\\bdc\\b").containsMatchIn(folded)
        return when {
            marvel && dc -> "marveldc"
            marvel -> "marvel"
            dc -> "dc"
            Regex("\\bcanal\\s*(?:\\+|plus\\b)").containsMatchIn(folded) -> "canalplus"
            else -> brands.firstOrNull { (_, _, pattern) -> pattern.containsMatchIn(folded) }?.first.orEmpty()
        }
    }

    /**
     * Unknown routes yield an empty list; kids accepts any kind other than live, so both films and
     * series can appear there.
     */
    fun available(categories: List<Category>, route: String): List<Category> = categories.filter { category ->
        when (route) {
            "direct" -> category.kind == "live" && !lowQuality.containsMatchIn(category.name.fold())
            "series" -> category.kind == "serie"
            "kids" -> category.kind != "live" && kids.containsMatchIn(category.name.fold())
            "films" -> category.kind == "film"; else -> false
        }
    }

    /**
     * Serialises categories to the comma-joined kind:id form used in tile category fields, keeping
     * repeated keys once: two entries film:7 give "film:7".
     */
    private fun ids(values: List<Category>) = values.map { "${it.kind}:${it.id}" }.distinct().joinToString(",")

    /**
     * Direct gets only the all-channels tile. For films, a brand with no film match still gets a
     * tile for its series categories, routed to series.
     */
    fun tiles(categories: List<Category>, route: String, year: String): List<CategoryTile> {
        val available = available(categories, route)
        if (route == "direct") return listOf(CategoryTile("all", "Toutes les chaînes", "", route, "live"))
        if (route !in listOf("films", "series", "kids")) return emptyList()

        val result = mutableListOf(CategoryTile("all", if (route == "kids") "Tous les Kids" else "Tous les titres", "", route))

        fun categoryLabel(service: String, fallback: String) = when {
            route != "kids" -> fallback
            service == "netflix" -> "Netflix Kids"
            service == "disneyplus" -> "Disney+ Enfant"
            else -> "$fallback Kids"
        }
        for ((service, label, pattern) in brands) {
            val matches = available.filter { pattern.containsMatchIn(it.name.fold()) }
            if (matches.isNotEmpty()) result += CategoryTile(service, categoryLabel(service, label), ids(matches), route, service)
            else if (route == "films") available(categories, "series").filter { pattern.containsMatchIn(it.name.fold()) }
                .takeIf { it.isNotEmpty() }?.let { result += CategoryTile(service, label, ids(it), "series", service, "Séries ↗") }
        }
        available.filter { year in it.name.fold() }.takeIf { it.isNotEmpty() }?.let { values ->
            val label = when (route) { "films" -> "Films"; "series" -> "Séries"; else -> "Kids" } + " $year"
            // Inserted at min(5, size): with the all tile and six brand tiles it lands at index 5,
            // after four brands; with only the all tile it is appended at index 1.
            result.add(minOf(5, result.size), CategoryTile("year", label, ids(values), route, "year"))
        }
        return result
    }

    fun label(category: Category) = category.name.clean().replace(prefixes, "").trim()
    fun shortcutLimit(route: String) = if (route in listOf("films", "series", "direct", "kids")) 10 else 0

    /**
     * Choices for a custom selection. They are the automatic tiles minus the all tile, the two
     * direct presets, then one custom tile per category. Direct lists every live category,
     * including low-quality ones that available drops. distinctBy keeps the first tile for each
     * route and id set, so an automatic tile wins over a single-category tile with the same ids.
     */
    fun shortcutOptions(categories: List<Category>, route: String, year: String): List<CategoryTile> {
        val automatic = tiles(categories, route, year).filter { it.key != "all" }
        val available = if (route == "direct") categories.filter { it.kind == "live" } else available(categories, route)
        val presets = if (route == "direct" && available.isNotEmpty()) listOf(
            CategoryTile("tnt", "TNT française · Full HD", "tnt", route, "tnt"),
            CategoryTile("canal", "Canal+ · Full HD", "canal", route, "canalplus"),
        ) else emptyList()
        return (automatic + presets + available.map {
            val logo = logoForCategory(it.name).ifBlank { if (route == "direct") "live" else "" }
            CategoryTile("custom-${it.kind}:${it.id}", label(it).ifBlank { it.name }, ids(listOf(it)), route, logo)
        }).distinctBy { it.route to it.category.split(",").sorted() }
    }

    /**
     * A null saved list means the automatic tiles are used. Otherwise each saved item survives
     * only if an option has the same route and id set. That option is taken with the saved label
     * trimmed to 60 chars, or with its own label if the saved one is blank. The result is
     * deduplicated and capped at shortcutLimit, and the all tile goes last for direct and first
     * otherwise.
     */
    fun shortcuts(categories: List<Category>, route: String, year: String, saved: List<CategoryTile>?): List<CategoryTile> {
        if (saved == null) return tiles(categories, route, year)
        val allowed = shortcutOptions(categories, route, year)
        val selected = saved.mapNotNull { item ->
            allowed.firstOrNull { it.category.split(",").toSet() == item.category.split(",").toSet() && it.route == item.route }
                ?.copy(label = item.label.trim().take(60).ifBlank { allowed.first { tile -> tile.category.split(",").toSet() == item.category.split(",").toSet() && tile.route == item.route }.label })
        }.distinctBy { it.route to it.category.split(",").sorted() }
            .take(shortcutLimit(route))
        val all = CategoryTile("all", if (route == "direct") "Toutes les chaînes" else if (route == "kids") "Tous les Kids" else "Tous les titres", "", route, if (route == "direct") "live" else "")
        return if (route == "direct") selected + all else listOf(all) + selected
    }
}
