/*
 * Orders a pool of titles for discovery shelves, and the order depends only on the visit's seed
 * and history. Layer 0 holds unseen titles, layer 1 seen titles and layer 2 recently visited
 * titles, and lower layers always come first. Each shelf is shuffled with its own salt XORed into
 * the seed, and stable sorts then put the layer order back. diversify caps repeats while keeping
 * every title.
 */
package fr.obsaren.tv

import kotlin.math.ln
import kotlin.math.pow
import kotlin.random.Random

object Discovery {
    private val encodings = Regex("\\b(4k|uhd|fhd|hd|vf|vostfr|multi)\\b")
    private val punctuation = Regex("[^a-z0-9]")

    /**
     * Uppercase letters are dropped too, because punctuation keeps only a-z0-9; "foo hd" becomes
     * "foo".
     */
    internal fun identity(title: Title): String = "${title.kind}:${title.searchName.replace(encodings, "").replace(punctuation, "")}:${title.year}"

    fun work(title: Title): String = title.discoveryKey

    fun token(title: Title): String = title.discoveryToken

    /**
     * Adds the tokens of the matching titles, so that history also marks other titles sharing a
     * token.
     */
    fun canonicalHistory(titles: List<Title>, ids: Set<String>): Set<String> =
        ids + titles.asSequence().filter { it.id in ids }.map(::token).toSet()

    private fun priority(title: Title, visit: DiscoveryVisit) = when {
        title.id in visit.recent || token(title) in visit.recent -> 2
        title.id in visit.seen || token(title) in visit.seen -> 1
        else -> 0
    }

    // Shuffle only within the same unseen/seen/recent layer.
    private fun head(ranked: List<Title>, visit: DiscoveryVisit, salt: Int, limit: Int = 48): List<Title> {
        val head = ranked.distinctBy(::work).sortedBy { priority(it, visit) }
        val (shown, tail) = head.take(limit) to head.drop(limit)
        // The stable sort keeps the shuffle within each layer, and the tail past limit stays in
        // ranked order.
        return shown.shuffled(Random(salt xor visit.seed)).sortedBy { priority(it, visit) } + tail
    }

    // Picks titles of the leading layer while capping repeats per genre and category.
    private fun diversify(ranked: List<Title>, count: Int, categoryLimit: Int, visit: DiscoveryVisit): List<Title> {
        val rest = ranked.toMutableList()
        val out = mutableListOf<Title>()
        val genres = mutableMapOf<String, Int>()
        val categories = mutableMapOf<String, Int>()
        while (out.size < count && rest.isNotEmpty()) {
            val layer = priority(rest.first(), visit)
            val index = rest.indexOfFirst {
                priority(it, visit) == layer && (it.searchGenre.isBlank() || (genres[it.searchGenre] ?: 0) < 2) &&
                    (categories[it.categoryId] ?: 0) < categoryLimit
            }.let { if (it < 0) 0 else it }
            val title = rest.removeAt(index)
            out += title
            if (title.searchGenre.isNotBlank()) genres[title.searchGenre] = (genres[title.searchGenre] ?: 0) + 1
            categories[title.categoryId] = (categories[title.categoryId] ?: 0) + 1
        }
        // Titles that were not picked follow in order, so nothing is lost.
        return out + rest
    }

    // Interleaves the recent, rating and rotated A-Z shelves; the order depends only on the
    // pool and the current visit.
    fun order(pool: List<Title>, visit: DiscoveryVisit): List<Title> {
        // This also keeps nextInt(0) from throwing on an empty pool.
        if (pool.size < 2) return pool
        val shelves = listOf(
            head(Selection.sort(pool, "recent"), visit, 11), head(Selection.sort(pool, "rating"), visit, 29),
            Selection.sort(pool, "az").let { sorted -> val offset = Random(visit.seed xor 0x5A17).nextInt(sorted.size); sorted.drop(offset) + sorted.take(offset) }.let { head(it, visit, 47) },
        )
        val seen = HashSet<String>()
        val works = HashSet<String>()
        return ArrayList<Title>(pool.size).apply {
            // Takes items round-robin, index 0 of each shelf and then index 1; seen drops any
            // repeated id.
            repeat(pool.size) { index -> shelves.forEach { shelf -> shelf.getOrNull(index)?.takeIf { seen.add(it.id) }?.let(::add) } }
            // Pool titles missing from every shelf are added last.
            pool.filter { seen.add(it.id) }.also(::addAll)
        }.partition { works.add(work(it)) }.let { (first, repeats) ->
            first.sortedBy { priority(it, visit) } + repeats.sortedBy { priority(it, visit) }
        }
    }

    fun recommendations(ranked: List<Title>, visit: DiscoveryVisit): List<Title> {
        val pool = ranked.distinctBy(::work)
        if (pool.isEmpty()) return ranked
        // Weights fall with rank: index 0 gets 1, and index 32 gets about 0.39.
        val weights = DoubleArray(pool.size) { 1.0 / (1.0 + it / 32.0).pow(1.35) }
        val total = weights.sum(); val rng = Random(visit.seed xor 0x65)
        val drawn = pool.mapIndexed { index, title ->
            val probability = 0.8 * weights[index] / total + 0.2 / pool.size
            // Sorting by -ln(U)/p in ascending order draws without replacement in proportion to p;
            // the floor avoids ln(0).
            title to -ln(rng.nextDouble().coerceAtLeast(1e-12)) / probability
        }.sortedWith(compareBy<Pair<Title, Double>> { priority(it.first, visit) }.thenBy { it.second }).map { it.first }
        val shelf = diversify(drawn, 20, 3, visit); val used = shelf.map { it.id }.toSet()
        return shelf + ranked.filter { it.id !in used }
    }

    /**
     * Five picks come from the recency order, with at most two per category.
     */
    fun newest(pool: List<Title>, visit: DiscoveryVisit): List<Title> = diversify(head(Selection.sort(pool, "recent").distinctBy(::work), visit, 0x47), 5, 2, visit)
}
