package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Subscription paywall; promo pre-fills the promo code field when given.
 */
@Serializable
data class PaywallRoute(val promo: String? = null) : NavKey
