/*
 * Strips a series title from an episode name. Underscores become spaces, then a leading series
 * name with an optional year and separator is dropped, then a leading SxxEyy marker; a result
 * equal to the series gives "".
 */
package fr.obsaren.tv

/** Libellé lisible d'un épisode, sans le préfixe série, année et SxxEyy éventuel du titre. */
object EpisodeNames {
    fun display(series: String, name: String): String {
        var episode = name.replace('_', ' ').trim()
        if (episode.equals(series.trim(), ignoreCase = true)) return ""
        val seriesPrefix = Regex(
            "^" + Regex.escape(series.trim()) +
                "(?:\\s*(?:\\(\\d{4}\\)|(?:19|20)\\d{2}))?\\s*(?:[-–—:·|]\\s*|(?=S\\d+E\\d+))",
            RegexOption.IGNORE_CASE
        )
        // For example, series "Dark" with name "Dark_(2017)_-_S01E02_Secrets" gives "S01E02
        // Secrets" here, then "Secrets".
        episode = seriesPrefix.replaceFirst(episode, "")
            .replaceFirst(Regex("^S\\d+\\s*E\\d+\\s*(?:[-–—:·|]\\s*)?", RegexOption.IGNORE_CASE), "")
            .trim()
        return episode.takeUnless { it.equals(series.trim(), ignoreCase = true) }.orEmpty()
    }
}
