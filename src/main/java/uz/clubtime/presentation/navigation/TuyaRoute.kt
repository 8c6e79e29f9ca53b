/*
 * Serializable navigation key with no arguments; as a data object it equals only itself.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object TuyaRoute : NavKey
