/*
 * Argument-free navigation key declared as a data object, so exactly one shared instance exists.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object BarProductsRoute : NavKey
