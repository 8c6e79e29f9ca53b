/*
 * Serializable back-stack key that carries a prefix string and is compared by value.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data class StationTypeRoute(val prefix: String) : NavKey
