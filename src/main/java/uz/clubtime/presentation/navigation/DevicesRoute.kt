/*
 * Serializable NavKey singleton with no arguments, meant for the devices screen.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object DevicesRoute : NavKey
