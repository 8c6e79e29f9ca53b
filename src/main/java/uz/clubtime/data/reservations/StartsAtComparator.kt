/*
 * Orders reservations by start time, earliest first, for the repository's sorted list.
 */
package uz.clubtime.data.reservations

import uz.clubtime.domain.model.Reservation

internal class StartsAtComparator : Comparator<Reservation> {
    override fun compare(a: Reservation, b: Reservation): Int =
        compareValues(a.startsAt, b.startsAt)
}
