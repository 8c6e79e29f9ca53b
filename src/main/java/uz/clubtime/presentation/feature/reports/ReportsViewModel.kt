package uz.clubtime.presentation.feature.reports

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.WorkShiftLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.repository.ProductRepository
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.presentation.feature.shift.ShiftManager
import uz.clubtime.presentation.mvi.MviViewModel
import uz.clubtime.presentation.mvi.UserMessage

@OptIn(ExperimentalCoroutinesApi::class)
class ReportsViewModel(
    private val sales: SaleLocalDataSource,
    private val productRepo: ProductRepository,
    private val stationRepo: StationRepository,
    private val sessionLogs: SessionLogLocalDataSource,
    private val shiftManager: ShiftManager,
    private val workShiftLocal: WorkShiftLocalDataSource,
    private val expenses: ExpenseRepository,
    private val filter: ReportFilter,
    private val api: TimeClubApi,
    private val debts: DebtRepository,
) : MviViewModel<ReportsState, ReportsEvent>(
    ReportsState(
        range = filter.range,
        custom = filter.custom,
        barRange = filter.barRange,
        barCustom = filter.barCustom,
    ),
) {
    private val rangeFlow = MutableStateFlow(filter.range)
    private val customFlow = MutableStateFlow(filter.custom)
    private val barRangeFlow = MutableStateFlow(filter.barRange)
    private val barCustomFlow = MutableStateFlow(filter.barCustom)

    private companion object {
        const val HISTORY_PAGE = 60L
        const val SHIFTS_PAGE = 40L
        /** Bar receipts list page size. */
        const val RECEIPT_ROWS_PAGE = 200L
    }

    /** How many session log rows the Bar report history shows; grows on "Load more". */
    private val historyLimitFlow = MutableStateFlow(HISTORY_PAGE)

    /** How many recent shifts to list; grows on "Load more". */
    private val shiftsLimitFlow = MutableStateFlow(SHIFTS_PAGE)

    /** Receipt **line** rows on the Bar report (many SKUs → more rows than receipt count). */
    private val receiptRowsLimitFlow = MutableStateFlow(RECEIPT_ROWS_PAGE)

    private var barCategories: List<BarCategory> = emptyList()

    init {
        // This is kept as a plain field, not state, so a category change does not trigger a
        // re-render.
        collectWhileObserved(productRepo.observeCategories()) { barCategories = it }
        collectWhileObserved(
            shiftManager.startedAt.flatMapLatest { startedAt ->
                if (startedAt == null) {
                    // With no shift started, this emits one inactive report instead of querying
                    // with a null start.
                    flowOf(ReportData(active = false))
                } else {
                    // Long.MAX_VALUE leaves the open shift without an upper bound, so sales and
                    // sessions added later still show up.
                    combine(
                        sales.observeBetween(startedAt, Long.MAX_VALUE),
                        sessionLogs.observeSince(startedAt, Long.MAX_VALUE),
                    ) { shiftSales, sessions ->
                        val kitchen = shiftSales.sumOf { it.payKitchen * it.quantity }
                        // Bar and staff-bar payouts both use payBar but filter on different flags.
                        // Kitchen payout counts every sale, with no filter.
                        val bar = shiftSales.filter { it.isBarSale }.sumOf { it.payBar * it.quantity }
                        val imp = shiftSales.filter { it.isImported }.sumOf { it.payImported * it.quantity }
                        val stb = shiftSales.filter { it.isStaffBar }.sumOf { it.payBar * it.quantity }
                        ReportData(
                            active = true,
                            startedAt = startedAt,
                            sales = shiftSales,
                            totalAmount = shiftSales.sumOf { it.totalAmount }.round2(),
                            hallRevenue = shiftSales.filter { !it.isBarSale }.sumOf { it.totalAmount }.round2(),
                            barRevenue = shiftSales.filter { it.isBarSale }.sumOf { it.totalAmount }.round2(),
                            kitchenPayout = kitchen.round2(),
                            barPayout = bar.round2(),
                            importedPayout = imp.round2(),
                            staffBarPayout = stb.round2(),
                            shopProfit = shiftSales.sumOf { it.profitShop * it.quantity }.round2(),
                            sessions = sessions,
                        )
                    }
                }
            },
        ) { data -> setState { it.copy(shiftData = data) } }
        // The limit travels with the list so hasMore compares against the limit that produced it.
        // A full page (size equal to the limit) is taken as a sign that more rows may exist.
        collectWhileObserved(shiftsLimitFlow.flatMapLatest { limit ->
            workShiftLocal.observeRecent(limit).map { list -> list to limit }
        }) { (list, limit) ->
            setState { it.copy(shifts = list, hasMoreShifts = list.size >= limit) }
        }
        collectWhileObserved(
            combine(rangeFlow, customFlow) { range, custom -> range to custom }
                .flatMapLatest { (range, custom) ->
                    val (startMs, endMs, startDate, endDate) = boundsAny(range, custom)
                    // Sales and logs are filtered by millisecond bounds, but expenses by date
                    // bounds from the same range. Any change in one of the three recomputes the
                    // whole report.
                    combine(
                        sales.observeBetween(startMs, endMs),
                        sessionLogs.observeBetween(startMs, endMs),
                        expenses.observeBetween(startDate, endDate),
                    ) { salesList, logs, expenseList ->
                        computeReport(range, custom, startMs, endMs, startDate, endDate, salesList, logs, expenseList)
                    }
                },
        ) { data -> setState { it.copy(rangeData = data) } }

        // Bar sales period report — no expenses, no station log.
        collectWhileObserved(
            combine(barRangeFlow, barCustomFlow) { r, c -> r to c }
                .flatMapLatest { (range, custom) ->
                    val (startMs, endMs, startDate, endDate) = boundsAny(range, custom)
                    // The bar report reuses computeReport with empty session and expense lists.
                    sales.observeBetween(startMs, endMs).map { list ->
                        computeReport(range, custom, startMs, endMs, startDate, endDate, list, emptyList(), emptyList())
                    }
                },
        ) { data -> setState { it.copy(barData = data) } }

        // Session history for the selected bar period, paged.
        collectWhileObserved(combine(barRangeFlow, barCustomFlow, historyLimitFlow) { r, c, lim -> Triple(r, c, lim) }
            .flatMapLatest { (range, custom, limit) ->
                val (startMs, endMs) = boundsAny(range, custom)
                // Pairs rows with their own limit, so a stale emission is never judged against a
                // newer, larger limit.
                sessionLogs.observeRecent(startMs, endMs, limit).map { rows -> rows to limit }
            }) { (rows, limit) ->
            setState { it.copy(logs = rows, hasMoreLogs = rows.size >= limit) }
        }

        // Bar income receipts for the selected bar period, paged by line rows.
        collectWhileObserved(combine(barRangeFlow, barCustomFlow, receiptRowsLimitFlow) { r, c, lim -> Triple(r, c, lim) }
            .flatMapLatest { (range, custom, limit) ->
                val (startMs, endMs) = boundsAny(range, custom)
                sales.observeBarIncomeRowsWithTotals(startMs, endMs, limit).map { (rows, receiptCount) ->
                    val receipts = rows.map { r ->
                        BarReceipt(
                            at = r.at,
                            products = r.products,
                            totalCost = r.totalCost,
                            performer = r.performer,
                        )
                    }
                    // More exists only when the total receipt count exceeds the row limit.
                    // Example: limit 200 and 230 receipts gives true, while 200 receipts gives
                    // false.
                    receipts to (receiptCount > limit)
                }
            }) { (list, more) ->
            setState { it.copy(receipts = list, hasMoreReceipts = more) }
        }

        // This runs once per ViewModel. A failed sync is ignored, and the reports still build from
        // local data.
        viewModelScope.launch { runCatching { stationRepo.sync() } }
    }

    override fun onEvent(event: ReportsEvent) {
        when (event) {
            is ReportsEvent.SetRange -> {
                rangeFlow.value = event.range
                // The filter is written along with the flow so the chosen range is kept for the
                // next ReportsViewModel, whose first state reads from filter.
                filter.range = event.range
                setState { it.copy(range = event.range) }
            }
            is ReportsEvent.SetCustomRange -> {
                // The span is normalized once, and the same value goes to the flow, the filter and
                // the state so that all three agree.
                val c = event.span.normalized()
                rangeFlow.value = ReportRange.CUSTOM
                customFlow.value = c
                filter.range = ReportRange.CUSTOM
                filter.custom = c
                setState { it.copy(range = ReportRange.CUSTOM, custom = c) }
            }
            // The bar ranges are left as they are, and only the page limits go back to their
            // defaults.
            ReportsEvent.OpenBarReport -> {
                // Open with newest data: а диапазон берём последний выбранный.
                resetPaging()
            }
            is ReportsEvent.SetBarRange -> {
                barRangeFlow.value = event.range
                filter.barRange = event.range
                // A new period starts the history and receipt lists back at their first page.
                // Shifts paging does not depend on the period, so it is not reset.
                resetPaging()
                setState { it.copy(barRange = event.range) }
            }
            is ReportsEvent.SetBarCustomRange -> {
                val c = event.span.normalized()
                barRangeFlow.value = ReportRange.CUSTOM
                barCustomFlow.value = c
                filter.barRange = ReportRange.CUSTOM
                filter.barCustom = c
                resetPaging()
                setState { it.copy(barRange = ReportRange.CUSTOM, barCustom = c) }
            }
            // Each tap raises the limit by one page. flatMapLatest then re-queries with the larger
            // limit.
            ReportsEvent.LoadMoreHistory -> historyLimitFlow.value += HISTORY_PAGE
            ReportsEvent.LoadMoreShifts -> shiftsLimitFlow.value += SHIFTS_PAGE
            ReportsEvent.LoadMoreReceipts -> receiptRowsLimitFlow.value += RECEIPT_ROWS_PAGE
            ReportsEvent.OpenExport -> {
                setState { it.copy(exportOpen = true) }
                viewModelScope.launch {
                    // Sending is possible when notifications are enabled and can be delivered somewhere.
                    val n = runCatching { api.getNotifyStatus() }.getOrNull()
                    // Stays null when the status call fails, which sets it apart from a known
                    // false. It is ready only when notifications are enabled and a target is
                    // deliverable or connected.
                    setState { it.copy(notifyReady = n?.let { s -> s.enabled && (s.deliverable > 0 || s.connected) }) }
                }
            }
            ReportsEvent.CloseExport -> setState { it.copy(exportOpen = false) }
            is ReportsEvent.SendExport -> {
                // Only one send runs at a time; a second tap while the flag is set is dropped. The
                // flag is set inside the coroutine, so two taps in the same frame can both pass
                // this check.
                if (current.exporting) return
                viewModelScope.launch {
                    setState { it.copy(exporting = true) }
                    // A fresh id is made on every attempt, so each send is its own event.
                    val ok = runCatching { api.notifyEvent(event.text, "report", newId()) }.isSuccess
                    // The sheet stays open on failure so the text can be sent again, and closes on
                    // success.
                    setState { it.copy(exporting = false, exportOpen = !ok) } // success → close
                    notify(if (ok) UserMessage.REPORT_SENT else UserMessage.NO_INTERNET)
                }
            }
        }
    }

    /**
     * Setting a limit to its current value does not re-emit from a StateFlow, so resetting while
     * already at the default causes no reload.
     */
    private fun resetPaging() {
        historyLimitFlow.value = HISTORY_PAGE
        receiptRowsLimitFlow.value = RECEIPT_ROWS_PAGE
    }
}
