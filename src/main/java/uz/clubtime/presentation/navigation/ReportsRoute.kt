/*
 * Singleton navigation key that carries no data and is marked serializable like the other routes.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ReportsRoute : NavKey
