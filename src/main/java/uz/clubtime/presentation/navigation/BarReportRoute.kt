/*
 * Stateless navigation key that kotlinx.serialization can encode because of its annotation.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object BarReportRoute : NavKey
