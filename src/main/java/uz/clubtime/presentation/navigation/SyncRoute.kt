/*
 * Serializable back-stack key with no arguments, so every reference is the same object.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object SyncRoute : NavKey
