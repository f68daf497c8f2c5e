/*
 * Builds companion content for a detail page: a ranked list of related titles of the same kind,
 * and a trailer link that is either a direct video page or a search.
 */
package fr.obsaren.tv

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Contenu compagnon de la fiche détail : recommandations et URL de
 * bande-annonce YouTube construites à partir des métadonnées locales.
 */
object DetailContent {
    private val separators = Regex("[,/|;·]+")
    private val videoId = Regex("[A-Za-z0-9_-]{11}")

    /**
     * Splits on runs of separator characters and drops blank pieces. For example, "Action, Drame/
     * Action" yields a set of two folded genres.
     */
    private fun genres(title: Title) = title.genre.split(separators)
        .map { fold(it.trim()) }
        .filter(String::isNotBlank)
        .toSet()

    fun suggestions(title: Title, available: List<Title>): List<Title> {
        if (title.kind !in setOf("film", "serie")) return emptyList()
        val wanted = genres(title)
        val seenCinemas = mutableSetOf(title.cinemaName)
        // Ranks candidates by shared genre count, then by rating (non-finite ratings count as
        // 0.0), then by id. It then keeps only the best candidate per cinemaName, skipping the
        // source title's own cinemaName, and returns at most 12.
        return available.asSequence()
            .filter { it.kind == title.kind && it.id != title.id }
            .map { candidate ->
                val overlap = wanted.intersect(genres(candidate)).size
                // Because && binds tighter than ||, this is true when the non-blank categoryIds
                // are equal, or when category is non-blank and the searchCategory values are
                // equal.
                val providerMatch =
                    title.categoryId.isNotBlank() && candidate.categoryId == title.categoryId ||
                        title.category.isNotBlank() &&
                        candidate.searchCategory == title.searchCategory
                Triple(candidate, overlap, overlap > 0 || providerMatch)
            }
            .filter { (_, _, candidateMatches) -> candidateMatches }
            .sortedWith(
                compareByDescending<Triple<Title, Int, Boolean>> { it.second }
                    .thenByDescending { it.first.rating.takeIf { rating -> rating.isFinite() } ?: 0.0 }
                    .thenBy { it.first.id },
            )
            .map { it.first }
            .filter { seenCinemas.add(it.cinemaName) }
            .take(12)
            .toList()
    }

    fun trailerUrl(title: Title, key: String?): String {
        // matches requires the whole key to be exactly 11 allowed characters. Anything else falls
        // back to a search.
        val validKey = key?.takeIf(videoId::matches)
        if (validKey != null) return "https://www.youtube.com/watch?v=$validKey"
        // The year is added only if the name doesn't already contain it. For example, name
        // "Sintel" with year "2010" gives "Sintel 2010 bande-annonce officielle".
        val query = listOf(title.name, title.year.takeUnless { title.name.contains(it) }.orEmpty())
            .filter(String::isNotBlank)
            .joinToString(" ") + " bande-annonce officielle"
        return "https://www.youtube.com/results".toHttpUrl().newBuilder()
            .addQueryParameter("search_query", query)
            .build()
            .toString()
    }
}
