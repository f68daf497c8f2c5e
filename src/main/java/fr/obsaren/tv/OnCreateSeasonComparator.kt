package fr.obsaren.tv

/** Orders series episodes by season. */
internal class OnCreateSeasonComparator<T> : Comparator<T> {
    /**
     * Elements that are not Episode throw ClassCastException; compareValues sorts null seasons
     * first.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Episode).season, (b as Episode).season)
}
