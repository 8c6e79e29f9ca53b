/*
 * Holds one expense: when it happened, its amount, category, payment method, and optional note,
 * shift and creator fields.
 */
package uz.clubtime.domain.model

import kotlinx.datetime.Instant

data class Expense(
    val id: String,
    val at: Instant,
    val amount: Long,
    val category: ExpenseCategory = ExpenseCategory.OTHER,
    val payMethod: PayMethod = PayMethod.CASH,
    val note: String = "",
    val shiftId: String = "",
    val createdBy: String = "",
)
