/*
 * Renders the expense at a lazy-list index as an ExpenseRow, and clicking it toggles that expense
 * by id in the view model.
 */
package uz.clubtime.presentation.feature.expenses

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.datetime.TimeZone
import uz.clubtime.domain.model.Expense

class ExpenseItemContent(private val items: List<Expense>, private val zone: TimeZone, private val vm: ExpensesViewModel) {
    // item contents
    @Composable
    open fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or get throws IndexOutOfBoundsException.
        val e = items.get(index)
        // remember keeps the same click lambda until vm or e changes, so recomposition passes
        // ExpenseRow a stable onClick.
        ExpenseRow(
            amount = e.amount,
            category = e.category,
            payMethod = e.payMethod,
            note = e.note,
            at = e.at,
            zone = zone,
            onClick = remember(vm, e) {
                { vm.toggle(e.id) }
            }
        )
    }
}
