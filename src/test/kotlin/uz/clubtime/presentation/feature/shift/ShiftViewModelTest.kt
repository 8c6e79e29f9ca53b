/*
 * Drives ShiftViewModel over ReportsTestRig, which supplies the shift, sales, stations, expenses,
 * debts, logs, outbox and preferences, with a PendingSaleTracker for the bar cart. Each test opens
 * a shift, records sales, expenses or debts dated at its start, closes it, and checks the summary
 * the view model gives. rig.observe keeps the state collected and rig.await waits for a matching
 * state; the ReviewPrompt's store request does nothing.
 */
package uz.clubtime.presentation.feature.shift

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import uz.clubtime.core.review.ReviewPrompt
import uz.clubtime.core.review.StoreReview
import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.Debtor
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.SaleKind
import uz.clubtime.presentation.feature.bar.PendingSaleTracker
import uz.clubtime.presentation.feature.reports.ReportsTestRig

/** Opening and closing a work shift through ShiftViewModel, with its summary by pay method. */
class ShiftViewModelTest {
    private val rig = ReportsTestRig()
    private val tracker = PendingSaleTracker()
    private val vm = ShiftViewModel(
        rig.shift, rig.sales, rig.stations, rig.shiftsLocal, rig.outbox, rig.prefs, tracker, rig.control,
        rig.expenses, rig.logs, ReviewPrompt(rig.prefs, object : StoreReview { override fun request() {} }, rig.logs), rig.debts,
    )

    @AfterTest
    fun tearDown() = rig.close()

    @Test
    fun shiftOpenedAndClosedGivesSummaryByPayMethod() = runBlocking<Unit> {
        rig.observe(vm.state)
        vm.onEvent(ShiftEvent.Start)
        val start = rig.await(vm.state) { it.startedAt != null }.startedAt!!
        // Sales are stamped at the shift's start, so they fall inside it.
        rig.sale("g1", SaleKind.GAME, start, 30_000, PayMethod.CASH, "st1", "PS-1")
        rig.sale("g2", SaleKind.GAME, start, 20_000, PayMethod.TRANSFER, "st2", "PS-2")
        rig.sale("b1", SaleKind.BAR, start, 8_000, PayMethod.CARD, "p1", "Cola")
        rig.expenses.add(3_000, ExpenseCategory.OTHER, PayMethod.CASH, "", start)

        // An unsaved bar cart blocks the close.
        tracker.set(true)
        vm.onEvent(ShiftEvent.RequestEnd)
        assertTrue(vm.state.value.cartWarning)
        vm.onEvent(ShiftEvent.DismissCartWarning)
        tracker.set(false)

        // Expenses count up to the close's second, exclusive; the close comes a second later.
        delay(1_100)
        vm.onEvent(ShiftEvent.RequestEnd)
        assertTrue(vm.state.value.confirmEnd)
        vm.onEvent(ShiftEvent.ConfirmEnd)
        // The state's startedAt follows the ended shift after the summary has come.
        val sum = rig.await(vm.state) { it.summary != null && it.startedAt == null }.summary!!
        // The order is cash, card, transfer: 30_000 cash, 8_000 card, 20_000 transfer.
        assertEquals(listOf(30_000L, 8_000L, 20_000L), listOf(sum.cash, sum.card, sum.transfer))
        assertEquals(58_000, sum.total)
        assertEquals(50_000L to 8_000L, sum.gameTotal to sum.barTotal)
        // Cash left is cash taken less cash spent: 30_000 − 3_000 = 27_000.
        assertEquals(27_000, sum.cashLeft)
        assertNull(vm.state.value.startedAt)
        assertNull(rig.shift.startedAt.value)
        // The stored shift record holds the same total as the summary.
        assertEquals(58_000L, rig.shiftsLocal.observeRecent(5).first().single().total)
    }

    @Test
    fun shiftTotalIsTheSumOfItsLinesWithDebtsGivenAndRepaid() = runBlocking<Unit> {
        rig.observe(vm.state)
        vm.onEvent(ShiftEvent.Start)
        val start = rig.await(vm.state) { it.startedAt != null }.startedAt!!
        rig.sale("g1", SaleKind.GAME, start, 30_000, PayMethod.CASH, "st1", "PS-1")
        rig.expenses.add(3_000, ExpenseCategory.OTHER, PayMethod.CASH, "", start)
        // 10_000 is given out in cash as a debt to Ali, and 4_000 of it is repaid by card.
        val ali = assertIs<AppResult.Success<Debtor>>(rig.debts.addDebt(null, "Ali", "", 10_000, PayMethod.CASH, "")).data
        assertIs<AppResult.Success<Unit>>(rig.debts.addPayment(ali.id, 4_000, PayMethod.CARD))

        delay(1_100)
        vm.onEvent(ShiftEvent.RequestEnd)
        vm.onEvent(ShiftEvent.ConfirmEnd)
        val sum = rig.await(vm.state) { it.summary != null }.summary!!
        // Cash left is 30_000 − 3_000 expense − 10_000 lent = 17_000, and card left is the 4_000
        // repayment.
        assertEquals(17_000L to 4_000L, sum.cashLeft to sum.cardLeft)
        // The net total is the sum of what is left by each pay method.
        assertEquals(sum.cashLeft + sum.cardLeft + sum.transferLeft, sum.netTotal)
    }
}
