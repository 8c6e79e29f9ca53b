/*
 * Serializable NavKey singleton with no arguments, meant for the expenses screen.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object ExpensesRoute : NavKey
