/*
 * Serializable back-stack key with no arguments, held as a single data object instance.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object StationsRoute : NavKey
