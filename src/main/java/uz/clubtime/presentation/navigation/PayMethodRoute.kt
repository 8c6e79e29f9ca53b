package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Payment-method step for the chosen plan; finalAmount is the price after the discount.
 */
@Serializable
data class PayMethodRoute(
    val planCode: String,
    val promoCode: String?,
    val discount: Long,
    val finalAmount: Long,
) : NavKey
