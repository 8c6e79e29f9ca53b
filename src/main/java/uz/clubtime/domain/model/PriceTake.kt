/*
 * Pairs a quantity with its per-unit price; no total is computed here.
 */
package uz.clubtime.domain.model

data class PriceTake(
    val qty: Int,
    val unitPrice: Long,
)
