/*
 * Turns a per-reservation key function into an index-based key lookup over items.
 */
package uz.clubtime.presentation.feature.reservations

import uz.clubtime.domain.model.Reservation

class ReservationItemKey(
    private val key: (Reservation) -> Any,
    private val items: List<Reservation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
