/*
 * Returns the reservation list exactly as given; the `Unit` argument plays no part in the result.
 */
package uz.clubtime.presentation.feature.stations

import uz.clubtime.domain.model.Reservation

internal suspend fun keepReservations(reservations: List<Reservation>, unit: Unit): List<Reservation> {
	return reservations
}
