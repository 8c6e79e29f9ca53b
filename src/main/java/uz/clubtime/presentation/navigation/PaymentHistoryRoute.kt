package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Subscription payment history.
 */
@Serializable
data object PaymentHistoryRoute : NavKey
