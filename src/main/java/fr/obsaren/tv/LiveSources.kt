/*
 * Finds other live entries of the same channel in a catalogue. Names and categories are folded and
 * stripped of quality tags and punctuation before comparison. A match needs an equal name key and
 * either the same category id or the same cleaned group, and the matches are ordered best quality
 * first.
 */
package fr.obsaren.tv

object LiveSources {
    private val quality = Regex("\\b(full\\s*hd|fhd|uhd|hdr|hd|sd|4k|1080p?|720p?|2160p?|hevc|h[ .]?26[45]|50fps|60fps)\\b")

    private fun identity(title: Title): String =
        fold(title.name).replace(quality, " ")
            .replace(Regex("[^a-z0-9+]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    private fun group(title: Title): String =
        fold(title.category).replace(quality, " ")
            .replace(Regex("[^a-z0-9+\\-]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    fun alternatives(current: Title, catalogue: List<Title>): List<Title> {
        val key = identity(current)
        // Non-live titles, and names made only of quality tags, get no alternatives.
        if (current.kind != "live" || key.isBlank()) return emptyList()
        return catalogue
            .filter {
                it.kind == "live" && it.sourceId != current.sourceId && identity(it) == key &&
                    (current.directUrl.isBlank() || it.directUrl != current.directUrl) &&
                    (
                        (current.categoryId.isNotBlank() && it.categoryId == current.categoryId) ||
                            (group(current).isNotBlank() && group(it) == group(current))
                        )
            }
            .distinctBy { it.sourceId }
            .sortedWith(
                compareBy<Title> {
                    // Rank by the fhd flag, then a whole-word hd, then sd in searchName, then the
                    // rest; ties go by name, then sourceId.
                    when {
                        it.fhd -> 0
                        Regex("\\bhd\\b").containsMatchIn(it.searchName) -> 1
                        Regex("\\bsd\\b").containsMatchIn(it.searchName) -> 2
                        else -> 3
                    }
                }.thenBy { it.name }.thenBy { it.sourceId },
            )
    }
}
