package uz.clubtime.presentation.feature.reports

/** Narx bo'yicha hisob va foyda. */
data class PriceSlice(
    val qty: Int,
    val unitPrice: Long,
    val amount: Long,
    val cost: Long,
) { val profit: Long get() = amount - cost }
