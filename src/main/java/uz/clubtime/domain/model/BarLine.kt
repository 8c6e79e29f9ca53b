/*
 * Serializable product line with quantity and unit price; costTotal defaults to zero when omitted.
 */
package uz.clubtime.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class BarLine(
    val productId: String,
    val qty: Int,
    val unitPrice: Long,
    val costTotal: Long = 0,
)
