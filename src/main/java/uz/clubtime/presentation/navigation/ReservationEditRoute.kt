/*
 * Serializable navigation key with four optional arguments; each defaults to null or false, so
 * ReservationEditRoute() alone is valid.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class ReservationEditRoute(
    val stationId: String? = null,
    val reservationId: String? = null,
    val startsAt: Long? = null,
    val lockStation: Boolean = false,
) : NavKey
