package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Payment processing step; field order follows the positional call in PayMethodRouteContent.
 */
@Serializable
data class PayProcessRoute(
    val planCode: String,
    val planName: String,
    val lifetime: Boolean,
    val days: Int,
    val baseAmount: Long,
    val discount: Long,
    val finalAmount: Long,
    val promoCode: String?,
) : NavKey
