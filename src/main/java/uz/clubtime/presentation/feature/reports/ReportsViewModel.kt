/*
 * Drives the reports screen from two period selections, main and bar, each kept in state flows
 * seeded from the filter and mirrored back into it on change. In init, each input combination is
 * switched with flatMapLatest, so a new selection cancels the running computation and only its
 * results reach the screen state. The paged lists (session history, shifts and receipt lines) grow
 * by raising a limit flow, and a changed bar period shrinks the history and receipt limits back to
 * one page. Export opens a dialog, checks notification status, then sends the report text through
 * the API.
 */
package uz.clubtime.presentation.feature.reports

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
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

/**
 * flatMapLatest is experimental in kotlinx.coroutines, hence the opt-in.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ReportsViewModel(
    internal val sales: SaleLocalDataSource,
    internal val productRepo: ProductRepository,
    internal val stationRepo: StationRepository,
    internal val sessionLogs: SessionLogLocalDataSource,
    private val shiftManager: ShiftManager,
    internal val workShiftLocal: WorkShiftLocalDataSource,
    internal val expenses: ExpenseRepository,
    private val filter: ReportFilter,
    private val api: TimeClubApi,
    internal val debts: DebtRepository,
) : MviViewModel<ReportsState, ReportsEvent>(
    ReportsState(
        range = filter.range,
        custom = filter.custom,
        barRange = filter.barRange,
        barCustom = filter.barCustom,
    ),
) {
    /**
     * These hold the same values as the initial state, so the first report computed matches the
     * range the screen shows.
     */
    private val rangeFlow = MutableStateFlow(filter.range)
    private val customFlow = MutableStateFlow(filter.custom)
    private val barRangeFlow = MutableStateFlow(filter.barRange)
    private val barCustomFlow = MutableStateFlow(filter.barCustom)

    private companion object {
        // Long so each page size adds straight onto its Long limit flow; history goes 60, 120, 180
        // as more is loaded.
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

    /**
     * Replaced on each category emission; it is not part of the screen state, so an update does
     * not itself trigger a new state.
     */
    internal var barCategories: List<BarCategory> = emptyList()
        private set

    init {
        // Runs while the screen is observed, like every other collection started here.
        productRepo.observeCategories().collectWhileObserved { barCategories = it }
        // With no shift started, reportsStartFlow emits one empty report; an open shift has no
        // upper bound, so sales and sessions added later still show up.
        shiftManager.startedAt.flatMapLatest { start -> flow<ReportData> { reportsStartFlow(this, start) } }
            .collectWhileObserved { data -> setState { copy(shiftData = data) } }
        // A full page means more may exist: with limit 40, 40 rows sets shiftsHasMore true and 39
        // sets it false. If exactly 40 exist, one more load returns the same 40 under limit 80 and
        // the flag turns false.
        shiftsLimitFlow.flatMapLatest { limit -> flow { recentWorkShiftsFlow(this, limit) } }
            .collectWhileObserved { (list, limit) -> setState { copy(shifts = list, shiftsHasMore = list.size >= limit) } }
        // Sales, logs, expenses and debts all use the same window; any change recomputes the report.
        combine(rangeFlow, customFlow) { r, c -> r to span(c) }
            .flatMapLatest { input -> flow<ReportData> { reportWindowFlow(this, input) } }
            .collectWhileObserved { data -> setState { copy(data = data) } }

        // Bar sales period report — no expenses, no debts.
        combine(barRangeFlow, barCustomFlow) { r, c -> r to span(c) }
            .flatMapLatest { input -> flow<ReportData> { reportWindowSalesFlow(this, input) } }
            .collectWhileObserved { data -> setState { copy(barData = data) } }

        // Session history for the selected bar period, paged.
        combine(barRangeFlow, barCustomFlow, historyLimitFlow) { r, c, lim -> historyWindow(r, span(c), lim) }
            .flatMapLatest { input -> flow { sessionLogsBetweenFlow(this, input) } }
            .collectWhileObserved { (rows, limit) -> setState { copy(history = rows, historyHasMore = rows.size >= limit) } }

        // Bar income receipts for the selected bar period, paged by line rows.
        combine(barRangeFlow, barCustomFlow, receiptRowsLimitFlow) { r, c, lim -> receiptRowsWindow(r, span(c), lim) }
            .flatMapLatest { input -> flow { barReceiptsWindowFlow(this, input) } }
            .collectWhileObserved { (list, more) -> setState { copy(receipts = list, receiptsHasMore = more) } }

        // Any sync failure is caught and dropped, so it cannot cancel the scope or crash the
        // screen.
        viewModelScope.launch { runCatching { stationRepo.sync() } }
    }

    /** A missing custom span reads as today, as [reportWindow] does. */
    private fun span(c: ReportSpan?): ReportSpan =
        c ?: Clock.System.todayIn(TimeZone.currentSystemDefault()).let { ReportSpan(it, it) }

    /**
     * Each selection is written to its flow, which recomputes the report, to the filter, which
     * seeds any later ViewModel built from it, and to state for display.
     */
    override fun onEvent(event: ReportsEvent) {
        when (event) {
            is ReportsEvent.SetRange -> {
                rangeFlow.value = event.range
                filter.range = event.range
                setState { it.copy(range = event.range) }
            }
            is ReportsEvent.SetCustomRange -> {
                // The normalized span is what reaches the flow, filter and state, so all three
                // agree.
                val c = event.span.normalized()
                rangeFlow.value = ReportRange.CUSTOM
                customFlow.value = c
                filter.range = ReportRange.CUSTOM
                filter.custom = c
                setState { it.copy(range = ReportRange.CUSTOM, custom = c) }
            }
            // Limits are StateFlows, so setting a value they already hold emits nothing; if no
            // extra pages were loaded, opening the bar report recomputes nothing.
            ReportsEvent.OpenBarReport -> {
                // Open with newest data: а диапазон берём последний выбранный.
                resetPaging()
            }
            is ReportsEvent.SetBarRange -> {
                barRangeFlow.value = event.range
                filter.barRange = event.range
                // The period change and the limit reset can make the combined flows emit twice;
                // flatMapLatest drops the first run.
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
            // Each press adds one page: 60 becomes 120, and the history query re-runs with the new
            // limit.
            ReportsEvent.LoadMoreHistory -> historyLimitFlow.value += HISTORY_PAGE
            ReportsEvent.LoadMoreShifts -> shiftsLimitFlow.value += SHIFTS_PAGE
            ReportsEvent.LoadMoreReceipts -> receiptRowsLimitFlow.value += RECEIPT_ROWS_PAGE
            ReportsEvent.OpenExport -> {
                setState { it.copy(exportOpen = true) }
                viewModelScope.launch {
                    // Sending is possible when notifications are enabled and can be delivered somewhere.
                    val n = runCatching { api.getNotifyStatus() }.getOrNull()
                    // Null when the status request fails. Enabled with deliverable 0 and not
                    // connected gives false; enabled with deliverable 2 gives true.
                    setState { it.copy(telegramReady = n?.let { s -> s.enabled && (s.deliverable > 0 || s.connected) }) }
                }
            }
            ReportsEvent.CloseExport -> setState { it.copy(exportOpen = false) }
            is ReportsEvent.SendExport -> {
                // A send is ignored while one is already in progress.
                if (current.exporting) return
                viewModelScope.launch {
                    setState { it.copy(exporting = true) }
                    val ok = runCatching { api.notifyEvent(event.text, "report", newId()) }.isSuccess
                    // The dialog stays open on failure so the text can be sent again; every
                    // failure is shown as NO_INTERNET.
                    setState { it.copy(exporting = false, exportOpen = !ok) } // success → close
                    notify(if (ok) UserMessage.REPORT_SENT else UserMessage.NO_INTERNET)
                }
            }
        }
    }

    /**
     * Only the history and receipt limits go back to one page; the shift list keeps however many
     * pages were loaded.
     */
    private fun resetPaging() {
        historyLimitFlow.value = HISTORY_PAGE
        receiptRowsLimitFlow.value = RECEIPT_ROWS_PAGE
    }
}
