/*
 * Serializable navigation key that requires a non-null station id and compares by value.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class StationFokusRoute(val stationId: String) : NavKey
