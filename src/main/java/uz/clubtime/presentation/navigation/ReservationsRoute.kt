/*
 * Serializable navigation key with an optional station id that defaults to null when omitted.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class ReservationsRoute(val stationId: String? = null) : NavKey
