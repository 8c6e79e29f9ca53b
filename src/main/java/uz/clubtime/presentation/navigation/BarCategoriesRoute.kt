/*
 * Serializable singleton navigation key with no arguments.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object BarCategoriesRoute : NavKey
