package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Manual-session screen for the station with the given id. */
@Serializable data class ManualSessionRoute(val stationId: String) : NavKey
