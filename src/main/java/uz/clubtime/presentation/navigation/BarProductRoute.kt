/*
 * Serializable navigation key whose only argument is a product id string.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data class BarProductRoute(val productId: String) : NavKey
