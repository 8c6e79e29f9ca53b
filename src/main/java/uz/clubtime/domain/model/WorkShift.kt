package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/**
 * Immutable snapshot of a closed work shift.
 */
data class WorkShift(
    val id: String,
    val startedAt: Instant,
    val endedAt: Instant,
    val gameTotal: Long,
    val barTotal: Long,
    val total: Long,
    val sessions: Int,
    val cash: Long,
    val card: Long,
    val transfer: Long,
    val expenseTotal: Long = 0L,
    val expenseCash: Long = 0L,
    val expenseCard: Long = 0L,
    val expenseTransfer: Long = 0L,
    val rentalTotal: Long = 0L,
    val debtGivenCash:      Long = 0L,
    val debtGivenCashless:  Long = 0L,
    val debtRepaidCash:     Long = 0L,
    val debtRepaidCashless: Long = 0L,
) {
    /** Cash left after cash expenses and cash debts given, plus cash debts repaid */
    val cashLeft: Long
        get() = cash - expenseCash - debtGivenCash + debtRepaidCash

    /**
     * Debt given counts both payment channels, cash and cashless; only the cash part reduces
     * cashLeft. Example: 30000 cash plus 20000 cashless gives 50000.
     */
    val debtGiven: Long get() = debtGivenCash + debtGivenCashless
    /**
     * Repaid debt likewise sums both channels, while only debtRepaidCash is added back into
     * cashLeft.
     */
    val debtRepaid: Long get() = debtRepaidCash + debtRepaidCashless

    /** Total revenue minus total expenses */
    val netTotal: Long
        get() = total - expenseTotal
}
