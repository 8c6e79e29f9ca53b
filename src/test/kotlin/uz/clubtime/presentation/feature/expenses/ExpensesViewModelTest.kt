package uz.clubtime.presentation.feature.expenses

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.feature.reports.ReportsTestRig

/** Recording and deleting an expense through ExpensesViewModel, seen by the list and the report. */
class ExpensesViewModelTest {
    private val rig = ReportsTestRig()

    @AfterTest
    fun tearDown() = rig.close()

    @Test
    fun expenseAddedShowsInListAndReportThenDeleteClearsIt() = runBlocking<Unit> {
        val vm = ExpensesViewModel(rig.expenses)
        val reports = rig.reportsViewModel()
        rig.observe(vm.state)
        rig.observe(reports.state)

        vm.onEvent(ExpensesEvent.Add(40_000, ExpenseCategory.PURCHASE, PayMethod.CARD, " cups "))
        assertEquals(ExpenseToast.SAVED, withTimeout(5_000) { vm.toasts.first() })
        val shown = rig.await(vm.state) { it.items.size == 1 }
        assertEquals(40_000, shown.total)
        assertEquals(mapOf(PayMethod.CARD to 40_000L), shown.byMethod)
        assertEquals("cups", shown.items.single().note)
        rig.await(reports.state) { it.data.expenseCard == 40_000L }

        // A tap on the row asks for the delete confirmation.
        vm.toggle(shown.items.single().id)
        assertEquals(shown.items.single(), vm.state.value.pendingDelete)
        vm.onEvent(ExpensesEvent.ConfirmDelete)
        assertEquals(ExpenseToast.DELETED, withTimeout(5_000) { vm.toasts.first() })
        rig.await(vm.state) { it.items.isEmpty() && it.total == 0L }
        rig.await(reports.state) { it.data.expenseTotal == 0L }
    }
}
