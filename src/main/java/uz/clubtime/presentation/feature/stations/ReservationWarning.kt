package uz.clubtime.presentation.feature.stations

import uz.clubtime.domain.model.Reservation

/** State for a reservation warning on a station, holding the event to run once confirmed. */
data class ReservationWarning(
    val stationId: String,
    val reservation: Reservation,
    val pending: StationsEvent,
)
