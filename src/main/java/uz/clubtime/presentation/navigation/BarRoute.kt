/*
 * Single-instance navigation key with no arguments; data object equality compares the one
 * instance.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object BarRoute : NavKey
