/*
 * One product's quantity and amount; cost defaults to zero, so profit equals amount unless a cost
 * is given, and slices default to empty.
 */
package uz.clubtime.presentation.feature.reports

import kotlin.collections.emptyList

data class ProductRank(
    val id: String, val name: String, val categoryIcon: String?,
    val qty: Int, val amount: Long, val cost: Long = 0L,
    val slices: List<PriceSlice> = emptyList(),
) { val profit: Long get() = amount - cost }
