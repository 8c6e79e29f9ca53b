/*
 * Orders RentalUse values by amount, largest first.
 */
package uz.clubtime.data.local

import kotlin.comparisons.compareValues

class SessionLogRentalUsesComparator : Comparator<RentalUse> {
    /**
     * The arguments are swapped to give descending order, so amounts 9 and 5 sort as 9, then 5.
     */
    override fun compare(a: RentalUse, b: RentalUse): Int =
        compareValues(b.amount, a.amount)
}
