/*
 * Defines the closed set of user actions the reservations screen can send, each carrying only the
 * data that action needs.
 */
package uz.clubtime.presentation.feature.reservations

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import uz.clubtime.domain.model.ReservationStatus

sealed interface ReservationsEvent {
    data object Refresh : ReservationsEvent
    data class SelectDay(val day: LocalDate) : ReservationsEvent
    /**
     * Every field has a default, so OpenNew() carries no station and no start time, and
     * lockStation stays false unless set.
     */
    data class OpenNew(
        val stationId: String? = null,
        val startsAt: Instant? = null,
        val lockStation: Boolean = false,
    ) : ReservationsEvent
    data class OpenEdit(val id: String) : ReservationsEvent
    /**
     * Holds a function that maps the current editor to a new one. Lambdas compare by reference, so
     * two Edit events are equal only when they share the same function instance.
     */
    data class Edit(val change: (ReservationEditor) -> ReservationEditor) : ReservationsEvent
    data object Save : ReservationsEvent
    data object CloseEditor : ReservationsEvent
    data class AskCancel(val id: String) : ReservationsEvent
    data object DismissCancel : ReservationsEvent
    data object ConfirmCancel : ReservationsEvent
    data class SetStatus(val id: String, val status: ReservationStatus) : ReservationsEvent
    data class SetListView(val list: Boolean) : ReservationsEvent
    data object DismissOfflineNotice : ReservationsEvent
}
