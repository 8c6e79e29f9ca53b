/*
 * Adapts a per-reservation content-type function to the index-based lookup lazy lists take.
 */
package uz.clubtime.presentation.feature.reservations

import uz.clubtime.domain.model.Reservation

class ReservationItemContentType(
    private val contentType: (Reservation) -> Any?,
    private val items: List<Reservation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
