/*
 * Orders episodes by ascending number, comparing only that field.
 */
package fr.obsaren.tv

class EpisodeNumberComparator : Comparator<Episode> {

    override fun compare(o1: Episode, o2: Episode): Int {
        return compareValues(o1.number, o2.number)
    }

}
