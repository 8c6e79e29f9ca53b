package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Notifications list.
 */
@Serializable
data object NotificationsRoute : NavKey
