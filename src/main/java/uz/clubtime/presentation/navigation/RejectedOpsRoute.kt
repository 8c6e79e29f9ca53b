/*
 * Argument-free serializable navigation key; one shared instance serves every navigation to it.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object RejectedOpsRoute : NavKey
