/*
 * Argument-free navigation key, a serializable data object with one shared instance.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ShiftsRoute : NavKey
