/*
 * Bar products grouped under one category; profit is amount minus cost, negative when cost exceeds
 * amount.
 */
package uz.clubtime.presentation.feature.reports

data class BarCategoryRank(
    val name: String, val icon: String?,
    val qty: Int, val amount: Long, val cost: Long, val products: List<ProductRank>,
) { val profit: Long get() = amount - cost }
