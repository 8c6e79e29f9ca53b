/*
 * Holds one immutable snapshot of the expenses screen; the defaults describe today's range with no
 * items loaded, a zero total, no further pages and no delete waiting for confirmation.
 */
package uz.clubtime.presentation.feature.expenses

import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.ReportRange

data class ExpensesState(
    val range: ReportRange = ReportRange.TODAY,
    val items: List<Expense> = emptyList(),       // birlashtirilgan sahifalangan ro'yxat
    val total: Long = 0,                          // jami summa
    val byMethod: Map<PayMethod, Long> = emptyMap(),
    val hasMore: Boolean = false,
    val pendingDelete: Expense? = null,           // o'chirish tasdiqi
)
