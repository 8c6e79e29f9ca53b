/*
 * Immutable form state for a reservation; a null id marks a new reservation.
 */
package uz.clubtime.presentation.feature.reservations

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * With custom true, no preset chip counts as selected, even when durationMin matches it.
 */
data class ReservationEditor(val id: String? = null, val stationId: String, val date: LocalDate, val time: LocalTime, val durationMin: Int = 0, val custom: Boolean = false, val name: String = "", val phone: String = "", val note: String = "", val saving: Boolean = false, val error: String? = null, val stationLocked: Boolean = false) { val isNew: Boolean get() = id == null }
