package uz.clubtime.presentation.feature.reservations

import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.Station

/** Full reservations screen state. */
data class ReservationsState(
    val day: LocalDate,
    val items: List<Reservation> = emptyList(),
    val stations: List<Station> = emptyList(),
    val loading: Boolean = false,
    val loadError: String? = null,
    val editor: ReservationEditor? = null,
    val editorDone: Boolean = false,
    val cancelled: Boolean = false,
    val confirmCancelId: String? = null,
    val maxDays: Int = 14,
    val graceMin: Int = 20,
    val listView: Boolean = false,
    val offlineNotice: Boolean = false,
)
