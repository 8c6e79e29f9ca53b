/*
 * Serializable navigation key holding a required plan code and an optional promo.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class AutopayCardsRoute(val planCode: String, val promo: String? = null) : NavKey
