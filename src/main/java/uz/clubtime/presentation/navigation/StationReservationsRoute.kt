/*
 * Serializable back-stack key; two keys with equal stationId compare equal.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data class StationReservationsRoute(val stationId: String) : NavKey
