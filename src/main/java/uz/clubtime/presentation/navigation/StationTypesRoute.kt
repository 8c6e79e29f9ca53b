/*
 * Serializable back-stack key with no arguments; as a data object it has one shared instance.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object StationTypesRoute : NavKey
