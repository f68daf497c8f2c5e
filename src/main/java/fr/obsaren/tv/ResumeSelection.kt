/*
 * Pairs each progress entry with its title, keeping progress order and dropping entries with no
 * title; the ma-liste route looks titles up in the library, and other routes look them up in the
 * section, capped at ten.
 */
package fr.obsaren.tv

object ResumeSelection {
    fun rows(
        route: String,
        progress: List<Progress>,
        section: List<Title>,
        library: List<Title>,
    ): List<Pair<Title, Progress>> {
        val source = if (route == "ma-liste") library else section
        val titles = source.associateBy { it.id }
        val matched = progress.mapNotNull { entry -> titles[entry.titleId]?.let { it to entry } }
        return if (route == "ma-liste") matched else matched.take(10)
    }
}
