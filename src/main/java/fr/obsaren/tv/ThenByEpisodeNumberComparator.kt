/*
 * Orders episodes by the given comparator and only breaks its ties by number, ascending.
 */
package fr.obsaren.tv

internal class ThenByEpisodeNumberComparator(private val previous: Comparator<Episode>) : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.number, b.number)
}
