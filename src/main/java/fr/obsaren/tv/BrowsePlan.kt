/*
 * Builds the browse screen's layout as hero slides plus titled shelves, either as a personalized
 * variant (forYou) or as a catalog variant with selected, favorite and category shelves (create).
 * Sections are numbered from 1. Regular shelves come first, then a configuration slot, then
 * category shelves, and shelf and sectionCount follow that numbering. The factories filter titles
 * by progress, likes and dislikes, then pick slides. Each shelf is ordered either through
 * Discovery with a per-shelf seed or through Selection.sort. withCategoryLayout can later reassign
 * the alternating portrait flags.
 */
package fr.obsaren.tv

data class BrowsePlan(
    val scope: String,
    val slides: List<HeroSuggestion>,
    val shelves: List<BrowseShelf>,
    val categories: List<BrowseShelf> = emptyList(),
    val personalized: Boolean = false,
    val discoverySeed: Int? = null,
) {
    /**
     * The configuration slot sits right after the last regular shelf, so category shelves start at
     * shelves.size + 2.
     */
    val configurationSection: Int get() = shelves.size + 1
    /**
     * Counts sections 0 through the last one. For example, 3 shelves and 2 categories give 7 when
     * not personalized, and 4 (sections 0 to 3) when personalized, since no configuration slot is
     * counted.
     */
    val sectionCount: Int get() = shelves.size + categories.size + if (personalized) 1 else 2

    /**
     * Section 0 maps to index -1 and the configuration slot to category index -1, so both return
     * null, as does any section past the end.
     */
    fun shelf(section: Int): BrowseShelf? =
        if (section <= shelves.size) shelves.getOrNull(section - 1)
        else categories.getOrNull(section - shelves.size - 2)

    fun withCategoryLayout(firstPortrait: Boolean): BrowsePlan {
        if (personalized) return this
        // With firstPortrait true, index 0 is portrait, 1 is landscape, 2 is portrait, and so on;
        // false flips the pattern. Category indices continue after the regular shelves so the
        // alternation runs unbroken.
        fun portrait(index: Int): Boolean = (index % 2 == 1) != firstPortrait
        return copy(
            shelves = shelves.mapIndexed { index, shelf ->
                shelf.copy(portrait = portrait(index))
            },
            categories = categories.mapIndexed { index, shelf ->
                shelf.copy(portrait = portrait(shelves.size + index))
            },
        )
    }

    companion object {
        fun forYou(
            scope: String,
            source: List<Title>,
            ranked: List<Title>,
            progress: List<Progress>,
            visit: DiscoveryVisit? = null,
            sort: String = "discovery",
        ): BrowsePlan {
            // Only films and series are kept, and ranked entries are resolved to the source's
            // instances through this map.
            val byId = source.filter { it.kind in setOf("film", "serie") }
                .associateBy { it.id }
            // Any progress record, finished or not, excludes the title from suggestions.
            val finished = progress.map { it.titleId }.toSet()
            val resumes = progress
                .mapNotNull { record ->
                    byId[record.titleId]?.takeUnless {
                        /**
                         * Only completed films drop out of the resume shelf; a series stays even
                         * when ResumePolicy reports it completed. The order follows the progress
                         * list.
                         */
                        it.kind == "film" && ResumePolicy.completed(record)
                    }
                }
                .distinctBy { it.id }
            val suggestions = ranked.mapNotNull { byId[it.id] }
                .filterNot { it.id in finished }
                .distinctBy { it.id }
            val discoveries = visit?.let { Discovery.recommendations(suggestions, it) } ?: suggestions
            // Slides show at most one title per work, up to 10, and fall back to resumes when no
            // suggestion survives. The discoveries shelf itself is not deduplicated by work.
            val uniqueWork = discoveries.distinctBy(Discovery::work)
            val slides = uniqueWork.take(10).map { HeroSuggestion(it, "POUR VOUS") }
                .ifEmpty { resumes.take(10).map { HeroSuggestion(it, "À REPRENDRE") } }
            val shelves = buildList {
                if (resumes.isNotEmpty()) add(BrowseShelf("resumes", "Continuer à regarder", resumes, true))
                // The "discovery" sort keeps the Discovery order; any other sort is applied to the
                // plain suggestions instead.
                if (suggestions.isNotEmpty()) add(BrowseShelf(
                    "discoveries",
                    "Vos prochaines découvertes",
                    if (sort == "discovery") discoveries else Selection.sort(suggestions, sort),
                    true,
                ))
            }
            return BrowsePlan(scope, slides, shelves, personalized = true,
                discoverySeed = visit?.seed)
        }

        fun create(
            scope: String,
            source: List<Title>,
            all: List<Title>,
            label: String,
            favorites: List<CategoryTile>,
            liked: Set<String>,
            disliked: Set<String>,
            sort: String,
            availableCategories: List<Category> = emptyList(),
            visit: DiscoveryVisit? = null,
        ): BrowsePlan {
            val dislikedWorks = all.filter { it.id in disliked }
                .map(Discovery::work).toSet()
            // Disliked ids and tokens are fed into each shelf order as already-seen entries.
            val dislikedTokens = disliked + all.filter { it.id in disliked }.map(Discovery::token)
            val likedWorks = all.filter { it.id in liked }
                .map(Discovery::work).toSet()
            val watched = liked + all.filter { it.id in liked }.map(Discovery::token)
            // Hides disliked titles and every other title that shares a work with one.
            val visible = source.filterNot { it.id in disliked || Discovery.work(it) in dislikedWorks }
            val sortedCache = mutableMapOf<String, List<Title>>()
            // Without a visit, the five most recent visible titles are used.
            val newest = visit?.let { Discovery.newest(visible, it.copy(seen = it.seen + watched)) }
                ?: Selection.firstSorted(visible, "recent", 5)
            val newFromCategory = newest.distinctBy(Discovery::work).take(5)
            val newFromCategoryIds = newFromCategory.map(Title::id).toSet()
            val newFromWorks = newFromCategory.map(Discovery::work).toSet()
            // Suggestions skip titles already shown as new, either by id or by work, and works the
            // profile already liked, so a work appears at most once across both slide groups.
            val profileSuggestions = Selection.recommend(visible, all.filter { it.id in liked }, disliked)
                .filter {
                    it.id !in newFromCategoryIds
                        && Discovery.work(it) !in newFromWorks
                        && Discovery.work(it) !in likedWorks
                }
            val forYou = (visit?.let { Discovery.recommendations(profileSuggestions, it) }
                ?: profileSuggestions).distinctBy(Discovery::work).take(5)

            // Alternate new titles and personal suggestions in the hero carousel.
            val slides = buildList {
                // Interleaves the two lists until both run out. For example, 3 new and 5 suggested
                // give N, P, N, P, N, P, P, P, with at most 10 slides.
                val length = maxOf(newFromCategory.size, forYou.size)
                repeat(length) { index ->
                    newFromCategory.getOrNull(index)?.let { add(HeroSuggestion(it, "NOUVEAUTÉS")) }
                    forYou.getOrNull(index)?.let { add(HeroSuggestion(it, "POUR VOUS")) }
                }
            }
            val shelves = mutableListOf<BrowseShelf>()
            // The selected shelf orders the full source list, not the filtered visible list.
            shelves += BrowseShelf("selected", label, sortedCache.ordered(
                sort,
                visit,
                dislikedTokens,
                source,
                "selected",
            ), portrait = false)
            val sourceIds = source.map(Title::id).toSet()
            favorites.distinctBy { it.route to it.category }.forEach { tile ->
                if (Thread.currentThread().isInterrupted) return@forEach
                // A favorite whose titles match the source ids one for one is dropped. Each added
                // favorite is portrait when its index among the shelves is odd, so it follows the
                // selected shelf at index 0.
                val titles = Selection.browse(all, tile.route, tile.category, emptySet())
                // Skip favorites that would only repeat the selected shelf.
                if (titles.isNotEmpty() && !(titles.size == sourceIds.size && titles.all { it.id in sourceIds })) shelves += BrowseShelf(
                    tile.route + ":" + tile.category,
                    tile.label,
                    sortedCache.ordered(
                        sort,
                        visit,
                        dislikedTokens,
                        titles,
                        tile.route + ":" + tile.category,
                    ),
                    portrait = shelves.size % 2 == 1,
                )
            }
            // Titles are grouped by kind and category id only when category shelves are requested.
            val titlesByCategory = if (availableCategories.isEmpty()) emptyMap() else
                all.groupBy { "${it.kind}:${it.categoryId}" }
            // Categories are deduplicated by kind and id and sorted by their folded label. Those
            // without titles are dropped, and a blank label falls back to the category name.
            val customCategories = availableCategories.distinctBy { "${it.kind}:${it.id}" }
                .sortedBy { CategoryMenus.label(it).fold() }
                .mapNotNull { category ->
                    val titles = titlesByCategory["${category.kind}:${category.id}"].orEmpty()
                    if (titles.isEmpty()) null else BrowseShelf(
                        "category:${category.kind}:${category.id}",
                        CategoryMenus.label(category).ifBlank { category.name },
                        sortedCache.ordered(
                            sort,
                            visit,
                            dislikedTokens,
                            titles,
                            "${category.kind}:${category.id}",
                        ),
                        false,
                    )
                }
                .mapIndexed { index, shelf ->
                    shelf.copy(portrait = (shelves.size + index) % 2 == 1)
                }
            // When both slide sources come out empty, the first 10 source titles become slides.
            return BrowsePlan(
                scope = scope,
                slides = if (slides.isNotEmpty()) slides else source.take(10).map {
                    HeroSuggestion(it, "NOUVEAUTÉS")
                },
                shelves = shelves,
                categories = customCategories,
                discoverySeed = visit?.seed,
            )
        }

        /**
         * Memoises each shelf's order under its key for the duration of one create call, so a
         * repeated key reuses the first result.
         */
        private fun MutableMap<String, List<Title>>.ordered(
            sort: String,
            visit: DiscoveryVisit?,
            watched: Set<String>,
            source: List<Title>,
            key: String,
        ): List<Title> = getOrPut(key) {
            if (sort == "discovery" && visit != null) {
                // XOR-ing the key's hash into the seed gives each shelf its own order that stays
                // reproducible for the same visit seed.
                Discovery.order(source, visit.copy(
                    seed = visit.seed xor key.hashCode(),
                    seen = visit.seen + watched,
                ))
            } else {
                Selection.sort(source, sort)
            }
        }
    }
}
