/*
 * Turns a flat list of replay programmes into shows, and gives the helpers that rank, search,
 * clean up and classify them. groups keeps the programmes that ReplaySchedule::available accepts.
 * It buckets them by source and cleaned name, orders each bucket newest first, and derives the
 * show name and theme from that newest edition. selection and matches then work on these shows and
 * titles, and share the same folded, article-free word rules.
 */
package fr.obsaren.tv

/** Groups replay programmes into user-facing shows. */
object ReplayCollection {

    data class Show(
        val name: String,
        val editions: List<Title>,
        val theme: String
    ) {
        /**
         * Safe only because groups never builds a show with no editions, and it sorts editions
         * newest first, so this is the most recent one.
         */
        val latest: Title get() = editions.first()
    }

    /**
     * The key joins sourceId and the folded cleaned name, so the same show on two sources stays
     * two shows. Shows are ordered by newest edition, and ties go alphabetically by folded name.
     */
    fun groups(titles: List<Title>): List<Show> = titles.filter(ReplaySchedule::available)
        .groupBy { "${it.sourceId}|${fold(name(it.name))}" }
        .map { (_, programmes) -> val editions = programmes.sortedByDescending { it.added }
            Show(name(editions.first().name), editions, theme(editions.first())) }
        .sortedWith(compareByDescending<Show> { it.latest.added }.thenBy { fold(it.name) })

    /** A short list of at most eight shows, leaving filler programmes out. */
    fun selection(shows: List<Show>): List<Show> = shows
        .filterNot { filler(it.name) }
        .sortedWith(compareByDescending<Show> { it.latest.backdrop.isNotBlank() }
            .thenByDescending { it.editions.size.coerceAtMost(7) }
            .thenByDescending { it.latest.added })
        .take(8)

    /** Every query word must equal a title word or, from three letters on, be the start of one. */
    fun matches(title: String, query: String): Boolean {
        val needed = words(query)
        val candidate = words(title)
        // An empty or all-ignored query matches nothing. For example, "jour" matches "journal",
        // but "jo" only matches the word "jo".
        return needed.isNotEmpty() && needed.all { q -> candidate.any { t -> t == q || q.length >= 3 && t.startsWith(q) } }
    }

    private val ignored = setOf("l", "le", "la", "les", "de", "des", "du", "un", "une", "et", "a", "en", "sur")

    /** Folded words without articles and small link words, with a plural "s" dropped. */
    private fun words(value: String): List<String> = fold(value).replace(Regex("[^a-z0-9]+"), " ")
        .split(Regex("\\s+")).filter { it.isNotBlank() && it !in ignored }
        .map { if (it.length > 3 && it.endsWith("s")) it.dropLast(1) else it }
    fun searchWords(value: String): List<String> = words(value)

    /** Night programming, weather, draws, adverts and teleshopping. */
    private fun filler(name: String): Boolean = Regex("programmes? (de la nuit|de nuit)|meteo|tirage|publicite|teleachat", RegexOption.IGNORE_CASE)
        .containsMatchIn(fold(name))

    /**
     * "Koh-Lanta - S12E04" becomes "Koh-Lanta". Leading "S2 -", trailing season or episode tags
     * and trailing dates are cut, and a result that ends up blank falls back to the original text.
     */
    fun name(value: String): String {
        val normalized = value
            .replace(Regex("(?i)^S\\d+\\s*[-–:]\\s*"), "")
            .replace(Regex("(?i)\\s*[-–:]?\\s*S\\d+\\s*E\\d+.*$"), "")
            .replace(Regex("(?i)\\s*[-–:]\\s*(?:saison|[ée]pisode)\\s+\\d+.*$"), "")
            .replace(Regex("\\s*[-–|]\\s*\\d{2}[/.]\\d{2}[/.]\\d{4}.*$"), "")
        return normalized.trim().ifBlank { value }
    }

    private fun theme(t: Title): String {
        val foldedName = fold(t.name)
        val all = fold("${t.name} ${t.genre} ${t.plot}")
        // The first matching rule wins, so order matters. News is tested on the name alone first,
        // and the broader rules then scan name, genre and plot together.
        return when {
            Regex("^jt\\b|journal|matinale|bonjour !|sept a huit|50.min").containsMatchIn(foldedName) -> "Information"
            Regex("petits plats|familles nombreuses|douze coups|12 coups|famille en or|the voice|star academy|koh.lanta|cuisine|recette").containsMatchIn(all) -> "Divertissement"
            Regex("dessin anime|jeunesse|tfou|animation|enfants").containsMatchIn(all) -> "Jeunesse"
            Regex("documentaire|reportage|enquete|decouverte").containsMatchIn(all) -> "Documentaires"
            Regex("serie|saison|episode|s\\d+\\s*e\\d+").containsMatchIn(all) -> "Séries"
            Regex("journal|matinale|actualite|information").containsMatchIn(all) -> "Information"
            Regex("film|cinema|long.metrage").containsMatchIn(all) -> "Films"
            Regex("jeu |divertissement|tele.?realite|concours|humour|spectacle").containsMatchIn(all) -> "Divertissement"
            else -> "À découvrir"
        }
    }
}
