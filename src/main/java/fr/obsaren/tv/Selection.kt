/*
 * Filters, orders and scores a catalogue of Title values for browsing screens, search,
 * recommendations and hero slides, and keeps no state between calls. browse filters by route,
 * category row and a folded text needle, then orders each route its own way; favoriteChannels
 * reuses its live ordering. recommendTogether turns each profile's liked and watched titles into
 * category and genre sets, scores the rest of the pool against them and adds a rating bonus.
 * heroSuggestions interleaves that ranked list with recent arrivals from the pool.
 */
package fr.obsaren.tv

import java.util.PriorityQueue
import kotlin.random.Random

/** Pure browsing and recommendation rules. */
object Selection {
    /** Live channels whose id is in [ids], in the live route order. */
    fun favoriteChannels(titles: List<Title>, ids: Set<String>, query: String = ""): List<Title> =
        browse(titles, "direct", "", emptySet(), query).filter { it.id in ids }

    /**
     * Every order ends on id, so titles that tie on every other key still come out in a fixed
     * order; any order other than "rating" or "az" means newest added first.
     */
    private fun comparator(order: String): Comparator<Title> = when (order) {
        "rating" -> compareByDescending<Title> { it.rating }.thenByDescending { it.added }.thenBy { it.searchName }.thenBy { it.id }
        "az" -> compareBy<Title> { it.searchName }.thenBy { it.year }.thenBy { it.id }
        else -> compareByDescending<Title> { it.added }.thenBy { it.searchName }.thenBy { it.id }
    }
    fun sort(titles: List<Title>, order: String): List<Title> = titles.sortedWith(comparator(order))
    /**
     * With unique ids this gives the same list as sort(titles, order).take(limit), but costs n log
     * limit instead of a full sort. A negative limit throws IllegalArgumentException.
     */
    fun firstSorted(titles: List<Title>, order: String, limit: Int): List<Title> {
        require(limit >= 0)
        if (limit == 0) return emptyList()
        if (limit >= titles.size) return sort(titles, order)
        val comparator = comparator(order)
        // Reversed heap of the `limit` best items; its head is the weakest one retained.
        val best = PriorityQueue(limit, comparator.reversed())
        // With limit 2 under "rating" and ratings 5, 9, 7, the heap first holds 9 and 5 with 5 at
        // its head. 7 compares ahead of 5, so 5 is polled and 7 added, and the result is 9, 7.
        titles.forEach { title ->
            if (best.size < limit) best.add(title) else if (comparator.compare(title, best.peek()) < 0) { best.poll(); best.add(title) }
        }
        // PriorityQueue iterates in heap order, not sorted order, so the kept items are sorted
        // once more.
        return best.toList().sortedWith(comparator)
    }

    fun search(titles: List<Title>, route: String, favorites: Set<String>, query: String): List<Title> {
        // Every query word must appear in titleSearchName. A blank query keeps every title in the
        // route, while a non-blank query that normalizes to no words keeps none.
        val words = SearchText.normalized(query).split(' ').filter { it.isNotEmpty() }
        return titles.filter { title ->
            // Kids search stays out of live channels; every other route searches films, series and live.
            val inRoute = if (route == "kids") {
                title.kids && title.kind != "live"
            } else {
                title.kind in setOf("film", "serie", "live")
            }
            inRoute && !title.hiddenLiveVariant && (query.isBlank() || words.isNotEmpty() && words.all { it in title.titleSearchName })
        }.sortedByDescending { it.added }
    }

    fun browse(titles: List<Title>, route: String, category: String, favorites: Set<String>, query: String = "", recommendationType: String = "all", favoriteAddedAt: Map<String, Long> = emptyMap()): List<Title> {
        // A category such as "12,serie:40" matches category 12 of any kind, and category 40 only
        // for series.
        val selectedCategories = category.split(",").toSet()
        // Unlike search, the whole trimmed query is matched as one substring of searchName.
        val needle = fold(query.trim())
        val filtered = titles.filter { title ->
            val inRoute = when (route) {
                "ma-liste" -> favorites.contains(title.id)
                "direct" -> title.kind == "live"
                "series" -> title.kind == "serie"
                "kids" -> title.kids && title.kind != "live"
                "films" -> title.kind == "film"
                else -> title.kind != "live"
            }
            // Any route not listed above, "pour-vous" included, keeps every non-live title.
            val rowMatch = when (category) {
                "" -> true
                "canal" -> title.canal
                "tnt" -> title.tntNumber > 0
                // A comma-separated list of category ids, optionally prefixed with the kind.
                else -> title.categoryId in selectedCategories || "${title.kind}:${title.categoryId}" in selectedCategories
            }
            // recommendationType narrows the kind only on "pour-vous", and only when it is "film"
            // or "serie".
            inRoute &&
                (route != "pour-vous" || recommendationType !in setOf("film", "serie") || title.kind == recommendationType) &&
                rowMatch && !title.hiddenLiveVariant &&
                (needle.isEmpty() || title.searchName.contains(needle))
        }
        // Favorites without a recorded time count as 0 and sort last. Live channels with a TNT
        // number come first in number order, then canal channels, then the rest by name.
        return when (route) {
            "ma-liste" -> filtered.sortedWith(compareByDescending<Title> { favoriteAddedAt[it.id] ?: 0L }.thenByDescending { it.added }.thenBy { it.id })
            "direct" -> filtered.sortedWith(compareBy<Title> { if (it.tntNumber > 0) 0 else if (it.canal) 1 else 2 }.thenBy { it.tntNumber }.thenBy { it.searchName })
            else -> filtered.sortedByDescending { it.added }
        }
    }

    fun recommend(pool: List<Title>, liked: List<Title>, disliked: Set<String>): List<Title> = recommendTogether(pool, listOf(liked), disliked)
    fun recommendTogether(pool: List<Title>, tastes: List<List<Title>>, disliked: Set<String>, watching: List<List<Title>> = emptyList()): List<Title> {
        // Profiles are matched to watching lists by position. Watching lists beyond the last taste
        // list are ignored.
        val likesByProfile = tastes.map { liked -> liked.filterNot { it.id in disliked } }
        val allLiked = likesByProfile.flatten()
        val likedIds = allLiked.mapTo(mutableSetOf()) { it.id }
        val watchedByProfile = watching.map { seen -> seen.filterNot { it.id in disliked } }
        // Profiles with no likes and no watches are left out, so they cannot drag the minimum
        // score down to zero.
        val usableProfiles = likesByProfile.indices.filter { likesByProfile[it].isNotEmpty() || watchedByProfile.getOrNull(it).orEmpty().isNotEmpty() }
        val preferences = usableProfiles.map { index ->
            preference(likesByProfile[index]) to preference(watchedByProfile.getOrNull(index).orEmpty())
        }
        return pool.asSequence().filter { it.id !in disliked && it.id !in likedIds }.map { title ->
            // Blend the weakest profile score with the mean so that every profile counts.
            val scores = preferences.map { (likedPreference, seenPreference) ->
                affinity(title, likedPreference) + 0.35 * affinity(title, seenPreference)
            }
            // Two profiles scoring 4.0 and 1.0 give 0.6 × 1.0 + 0.4 × 2.5 = 1.6. With no usable
            // profiles, titles rank by clamped rating alone, which adds at most 1.0, and then by
            // id.
            val joint = if (scores.isEmpty()) 0.0 else 0.6 * scores.min() + 0.4 * scores.average()
            title to (joint + title.rating.coerceIn(0.0, 10.0) / 10.0)
        }.sortedWith(compareByDescending<Pair<Title, Double>> { it.second }.thenBy { it.first.id }).map { it.first }.toList()
    }
    /**
     * Only genre tokens longer than two characters are kept.
     */
    private fun preference(liked: List<Title>): Pair<Set<String>, Set<String>> = liked.mapTo(mutableSetOf()) { it.category } to
        liked.flatMap { it.searchGenre.split(genreSeparators) }.filter { it.length > 2 }.toSet()

    private fun affinity(title: Title, preference: Pair<Set<String>, Set<String>>): Double {
        val (likedCategories, likedGenres) = preference
        val categoryScore = if (title.category in likedCategories) 1.0 else 0.0
        // Genres match as substrings of searchGenre. Two of four liked genres found give 3.0 × 2 /
        // 4 = 1.5, so one affinity is at most 4.0.
        val genreScore = if (likedGenres.isEmpty()) 0.0 else 3.0 * likedGenres.count { genre -> genre in title.searchGenre } / likedGenres.size
        return categoryScore + genreScore
    }

    fun hero(pool: List<Title>, recommended: List<Title>, seen: Set<String>, seed: Int): List<Title> =
        heroSuggestions(pool, recommended, seen, seed).map { it.title }

    /** Up to six hero slides alternating new arrivals and personalized recommendations. */
    fun heroSuggestions(pool: List<Title>, recommended: List<Title>, seen: Set<String>, seed: Int, recommendationsOnly: Boolean = false): List<HeroSuggestion> {
        // One seeded generator serves every shuffle in turn, so the same inputs and seed give the
        // same slides. Reordering the shuffles changes the result.
        val random = Random(seed)
        // If every title has been seen, the whole pool counts as fresh.
        val fresh = pool.filterNot { it.id in seen }.ifEmpty { pool }
        // Recommendations only count when they are part of the pool.
        val poolIds = pool.mapTo(mutableSetOf()) { it.id }
        if (recommendationsOnly) {
            // Seen recommendations are used only when no unseen one is in the pool. Fill-ins from
            // fresh and pool titles are also labelled "POUR VOUS".
            val liked = recommended.filter { it.id in poolIds && it.id !in seen }.ifEmpty { recommended.filter { it.id in poolIds } }.take(30).shuffled(random)
            val fallback = fresh.shuffled(random)
            val mixed = (liked + fallback + pool.shuffled(random)).distinctBy { it.id }
            return mixed.take(6).map { HeroSuggestion(it, "POUR VOUS") }
        }
        // Three random picks from the 36 most recently added fresh titles.
        val newest = fresh.sortedByDescending { it.added }.take(36).shuffled(random).take(3)
        val newestIds = newest.mapTo(mutableSetOf()) { it.id }
        val personalized = recommended.asSequence().filter { it.id in poolIds && it.id !in seen && it.id !in newestIds }.take(30).toList().shuffled(random).take(3)
        val ordered = buildList {
            // Slides alternate new and personalized titles; when one side runs short, the rest
            // close up without gaps.
            repeat(3) { index -> newest.getOrNull(index)?.let { add(HeroSuggestion(it, "NOUVEAUTÉS")) }; personalized.getOrNull(index)?.let { add(HeroSuggestion(it, "POUR VOUS")) } }
        }.distinctBy { it.title.id }
        if (ordered.size >= 6) return ordered.take(6)
        // Missing slots are filled from fresh, then pool titles, labelled "NOUVEAUTÉS". There are
        // fewer than six slides only when the pool holds fewer than six distinct ids.
        return (ordered + (fresh.shuffled(random) + pool.shuffled(random)).map { HeroSuggestion(it, "NOUVEAUTÉS") }).distinctBy { it.title.id }.take(6)
    }
}
