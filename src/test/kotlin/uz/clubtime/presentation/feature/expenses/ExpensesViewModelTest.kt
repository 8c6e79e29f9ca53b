/*
 * Checks ExpensesViewModel from two sides. The first test adds and deletes an expense through
 * events, and watches both the expense list and a ReportsViewModel on the same rig reflect it. The
 * second renders ExpensesScreen in a Compose UI test and types an amount with decimals.
 * MoneyFormat.decimals is global, so tearDown sets it back to 0 after every test.
 */
package uz.clubtime.presentation.feature.expenses

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uz.clubtime.core.i18n.UzStrings
import uz.clubtime.core.theme.TimeClubTheme
import uz.clubtime.core.util.MoneyFormat
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.feature.reports.ReportsTestRig

/** Recording and deleting an expense through ExpensesViewModel, seen by the list and the report. */
@OptIn(ExperimentalTestApi::class)
class ExpensesViewModelTest {
    private val rig = ReportsTestRig()

    @AfterTest
    fun tearDown() { MoneyFormat.decimals = 0; rig.close() }

    @Test
    fun expenseAddedShowsInListAndReportThenDeleteClearsIt() = runBlocking<Unit> {
        val vm = ExpensesViewModel(rig.expenses)
        val reports = rig.reportsViewModel()
        rig.observe(vm.state)
        rig.observe(reports.state)

        // The note is stored trimmed, as "cups".
        vm.onEvent(ExpensesEvent.Add(40_000, ExpenseCategory.PURCHASE, PayMethod.CARD, " cups "))
        assertEquals(ExpenseToast.SAVED, withTimeout(5_000) { vm.toasts.first() })
        val shown = rig.await(vm.state) { it.items.size == 1 }
        assertEquals(40_000, shown.total)
        // byMethod sums the amounts per payment method.
        assertEquals(mapOf(PayMethod.CARD to 40_000L), shown.byMethod)
        assertEquals("cups", shown.items.single().note)
        // The same expense reaches the report as a card expense.
        rig.await(reports.state) { it.data.expenseCard == 40_000L }

        // A tap on the row asks for the delete confirmation.
        vm.toggle(shown.items.single().id)
        assertEquals(shown.items.single(), vm.state.value.pendingDelete)
        vm.onEvent(ExpensesEvent.ConfirmDelete)
        assertEquals(ExpenseToast.DELETED, withTimeout(5_000) { vm.toasts.first() })
        rig.await(vm.state) { it.items.isEmpty() && it.total == 0L }
        rig.await(reports.state) { it.data.expenseTotal == 0L }
    }

    /** In a club that counts in cents, the add sheet records the typed amount with its decimals. */
    @Test
    fun addSheetKeepsTheDecimalsOfTheAmount() = runComposeUiTest {
        // Set before the view model and the screen are made, so both use two decimals.
        MoneyFormat.decimals = 2
        val vm = ExpensesViewModel(rig.expenses)
        setContent { TimeClubTheme { ExpensesScreen(onBack = {}, vm = vm) } }
        // The clickable node at index 1 opens the add sheet here; a layout that reorders clickable
        // nodes breaks this lookup.
        onAllNodes(hasClickAction())[1].performClick()
        onAllNodes(hasSetTextAction())[0].performTextInput("1234.5")
        onNodeWithText(UzStrings.save).performClick()
        waitUntil(timeoutMillis = 5_000) { vm.state.value.total != 0L }
        // 1234.5 with two decimals is stored as 123 450 minor units.
        assertEquals(123_450, vm.state.value.total)
    }
}
