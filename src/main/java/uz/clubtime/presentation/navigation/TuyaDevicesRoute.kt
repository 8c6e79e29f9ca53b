/*
 * Serializable navigation key with no arguments; its toString gives the object's name.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object TuyaDevicesRoute : NavKey
