/*
 * Argument-free serializable data object used as a navigation key.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ReservationHistoryRoute : NavKey
