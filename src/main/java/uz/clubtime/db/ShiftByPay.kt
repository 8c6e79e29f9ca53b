/*
 * Pairs a possibly null pay method with a possibly null amount.
 */
package uz.clubtime.db

data class ShiftByPay(
    val payMethod: String?,
    val amount: Long?,
)
