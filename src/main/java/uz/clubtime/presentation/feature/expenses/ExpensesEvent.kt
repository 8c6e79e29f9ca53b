/*
 * Defines every user action the expenses screen can send: changing the report range, loading the
 * next page, adding an expense, and deleting one in two steps.
 */
package uz.clubtime.presentation.feature.expenses

import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.ReportRange

sealed interface ExpensesEvent {
    data class SetRange(val range: ReportRange) : ExpensesEvent
    data object LoadMore : ExpensesEvent
    data class Add(
        val amount: Long,
        val category: ExpenseCategory,
        val payMethod: PayMethod,
        val note: String,
    ) : ExpensesEvent
    data class AskDelete(val item: Expense) : ExpensesEvent
    data object CancelDelete : ExpensesEvent
    /**
     * Carries no expense, so it can only act on one chosen by an earlier AskDelete.
     */
    data object ConfirmDelete : ExpensesEvent
}
