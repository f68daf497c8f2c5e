package fr.obsaren.tv

/**
 * Keeps the previous order and breaks its ties by episode number.
 */
internal class OnCreateNumberThenByComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues((a as Episode).number, (b as Episode).number)
}
