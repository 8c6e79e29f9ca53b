/*
 * Serializable NavKey singleton with no arguments, meant for creating a station type.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object NewStationTypeRoute : NavKey
