/*
 * Walks one debtor through DebtorsViewModel over ReportsTestRig's DebtRepository: creation with an
 * opening debt, a further debt, a part payment, a phone search and a full payoff. After each step
 * it waits on state for the expected balance and entry count, because the ledger updates arrive
 * asynchronously.
 */
package uz.clubtime.presentation.feature.debts

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uz.clubtime.domain.model.DebtKind
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.feature.reports.ReportsTestRig

/** A debtor's ledger through DebtorsViewModel over the real repository and db. */
class DebtorsViewModelTest {
    /**
     * Only the rig's debt repository, scope and helpers are used here.
     */
    private val rig = ReportsTestRig()

    @AfterTest
    fun tearDown() = rig.close()

    @Test
    fun debtAndRepaymentLeaveTheRightBalance() = runBlocking<Unit> {
        val vm = DebtorsViewModel(rig.debts)
        rig.observe(vm.state)

        // Opens with a debt of 50 000.
        vm.onEvent(DebtorsEvent.Create("Ali", "+998 90 123 45 67", 50_000, "PS-1"))
        assertEquals(DebtToast.SAVED, withTimeout(5_000) { vm.toasts.first() })
        // Creating opens the new debtor's ledger.
        rig.await(vm.state) { it.open?.balance == 50_000L && it.entries.size == 1 }

        vm.onEvent(DebtorsEvent.AddDebt(10_000, PayMethod.CASH, ""))
        vm.onEvent(DebtorsEvent.Pay(25_000, PayMethod.CARD, "part"))
        // 50 000 + 10 000 − 25 000 = 35 000, over three entries.
        val after = rig.await(vm.state) { it.entries.size == 3 && it.open?.balance == 35_000L }
        // The opening debt and the added one are both DEBT entries; the payment is not.
        assertEquals(2, after.entries.count { it.kind == DebtKind.DEBT })
        assertEquals(35_000, after.totalOwed)
        assertEquals(1, after.owingCount)

        // Search by phone digits and paying off the rest moves the debtor to settled.
        vm.onEvent(DebtorsEvent.Query("90 123"))
        // Paying the whole 35 000 brings the balance to 0.
        vm.onEvent(DebtorsEvent.Pay(35_000, PayMethod.CASH, ""))
        val settled = rig.await(vm.state) { it.open?.balance == 0L && it.query == "90 123" }
        // A zero balance moves Ali into the settled list.
        assertEquals(listOf("Ali"), settled.settled.map { it.debtor.name })
        assertEquals(0, settled.totalOwed)
    }
}
