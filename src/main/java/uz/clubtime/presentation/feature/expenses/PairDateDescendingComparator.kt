/*
 * Sorts pairs by their LocalDate component, latest date first.
 */
package uz.clubtime.presentation.feature.expenses

import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues
import kotlinx.datetime.LocalDate

private class PairDateDescendingComparator<T> : Comparator<Pair<LocalDate, *>> {
    /**
     * Passing b before a reverses natural order, so the later date gives a negative result.
     */
    override fun compare(a: Pair<LocalDate, *>, b: Pair<LocalDate, *>): Int = compareValues(b.first, a.first)
}
