package fr.obsaren.tv

/** Orders series episodes by season. */
internal class EpisodeSeasonComparator : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int = compareValues(a.season, b.season)
}
