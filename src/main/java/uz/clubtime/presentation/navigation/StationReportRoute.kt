/*
 * Serializable data object navigation key, so no arguments travel with it.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object StationReportRoute : NavKey
