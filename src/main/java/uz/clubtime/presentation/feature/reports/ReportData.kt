package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.DebtFlow
import uz.clubtime.domain.model.PayMethod

/** Aggregated report figures. */
data class ReportData(
    val total: Long = 0,
    val gameTotal: Long = 0,
    val barTotal: Long = 0,
    val rentalTotal: Long = 0,
    val recordedTotal: Long = 0,                 // sum of finalised (saved) sessions
    val liveTotal: Long = 0,                     // value of games still in progress
    val recordedByStation: Map<String, Long> = emptyMap(),
    val gamePct: Int = 0,
    val barPct: Int = 0,
    val sessions: Int = 0,
    val avgCheck: Long = 0,
    val occupancyPct: Int = 0,
    val hourly: List<Long> = List(24) { 0L },
    val peakHour: Int = -1,
    val prevTotal: Long = 0,
    val deltaPct: Int = 0,
    val topProducts: List<ProductRank> = emptyList(),
    val topStations: List<StationRank> = emptyList(),
    val categories: List<CategoryRank> = emptyList(),
    val barCost: Long = 0,                       // total purchase cost of sold bar items
    /** Units of bar goods sold. */
    val barQty: Int = 0,
    val barWalkIn: Long = 0,          // bar goods sold without a station (counter only)
    val barViaStations: Long = 0,     // bar goods sold on stations
    val barCategories: List<BarCategoryRank> = emptyList(),
    val voidedSessions: Int = 0,
    val voidedByStation: Map<String, Int> = emptyMap(),
    val manualSessions: Int = 0,                 // hand-logged sessions
    val manualByStation: Map<String, Int> = emptyMap(), // station name -> manual session count
    // Ledger breakdown by payment cash box (cash / card / transfer) and direction.
    val incomeCash: Long = 0,
    val incomeCard: Long = 0,
    val incomeTransfer: Long = 0,
    val expenseCash: Long = 0,
    val expenseCard: Long = 0,
    val expenseTransfer: Long = 0,
    val debts: DebtFlow = DebtFlow(),
) {
    /** Gross bar margin (sale value minus purchase cost of what was sold). */
    val barProfit: Long get() = barTotal - barCost

    // ── Cashbox balance breakdown (cash / cashless) ──────────────────────────
    val incomeTotal: Long get() = incomeCash + incomeCard + incomeTransfer
    // Card and transfer together make up the cashless side; cashlessLeft relies on this exact
    // pair, so a new cashless PayMethod has to be added here and to its debt terms together.
    val incomeCashless: Long get() = incomeCard + incomeTransfer
    // Sum of the three expense boxes, e.g. 40 000 cash + 10 000 card + 5 000 transfer = 55 000; it
    // always equals expenseCash + expenseCashless.
    val expenseTotal: Long get() = expenseCash + expenseCard + expenseTransfer
    // Paired with incomeCashless so cashLeft and cashlessLeft split the ledger between them:
    // income 100 000 cash and 50 000 card, less expense 40 000 cash and 10 000 card, leaves 60 000
    // in cash and 40 000 cashless, with no debt flow counted.
    val expenseCashless: Long get() = expenseCard + expenseTransfer
    /** Remaining in cash = cash income − cash expense + cash-category debt flow. */
    val cashLeft: Long get() = incomeCash - expenseCash + debts.net(PayMethod.CASH)
    /** Remaining cashless = cashless income − cashless expense + cashless debt flow. */
    val cashlessLeft: Long get() =
        incomeCashless - expenseCashless +
            debts.net(PayMethod.CARD) + debts.net(PayMethod.TRANSFER)
    /** Net money left = total income − total expense − money given out + money repaid. */
    val netLeft: Long get() = incomeTotal - expenseTotal - debts.givenTotal + debts.repaidTotal
}
