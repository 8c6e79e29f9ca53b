package uz.clubtime.data.local

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.DebtFlow
import uz.clubtime.domain.model.PayMethod

/** Totals of one shift, split by payment method, with its expenses, rentals and debts. */
data class ShiftSummary(
    val startedAt: Instant = Instant.fromEpochSeconds(0),
    val endedAt: Instant = Instant.fromEpochSeconds(0),
    val gameTotal: Long = 0L,
    val barTotal: Long = 0L,
    val total: Long = 0L,
    val sessions: Int = 0,
    val cash: Long = 0L,
    val card: Long = 0L,
    val transfer: Long = 0L,
    val expenseTotal: Long = 0L,
    val expenseCash: Long = 0L,
    val expenseCard: Long = 0L,
    val expenseTransfer: Long = 0L,
    val rentalTotal: Long = 0L,
    val rentalUses: List<RentalUse> = emptyList(),
    val debts: DebtFlow = DebtFlow(),
) {
    /** Money left per method: income minus expenses of that method, plus its debt net. */
    val cashLeft: Long get() = cash - expenseCash + debts.net(PayMethod.CASH)
    val cardLeft: Long get() = card - expenseCard + debts.net(PayMethod.CARD)
    val transferLeft: Long get() = transfer - expenseTransfer + debts.net(PayMethod.TRANSFER)

    /** Money left over all methods: revenue minus expenses plus the debt net, the sum of the three lines above. */
    val netTotal: Long get() = total - expenseTotal - debts.givenTotal + debts.repaidTotal
}
