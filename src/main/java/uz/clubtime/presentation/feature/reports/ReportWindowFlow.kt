/*
 * Builds the full report for the window derived from a range and span. It joins sales, products,
 * stations, voided and manual session logs, expenses and debts into one ReportData, and recomputes
 * it whenever any source emits.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import uz.clubtime.domain.model.ReportRange

internal suspend fun ReportsViewModel.reportWindowFlow(
    collector: FlowCollector<ReportData>,
    input: Pair<ReportRange, ReportSpan>,
) {
    val (r, c) = input
    // Only the sales query also takes prevStart. Every other source is bounded by start and
    // endExclusive alone.
    val w = reportWindow(r, c)
    collector.emitAll(
        combine(
            combine(
                sales.observeReport(w.start, w.endExclusive, w.prevStart),
                productRepo.observeProducts(),
                stationRepo.observeStations(),
                sessionLogs.observeVoided(w.start, w.endExclusive),
                sessionLogs.observeManual(w.start, w.endExclusive),
                reportWindowBaseCombiner,
            ),
            expenses.observeRange(w.start, w.endExclusive),
            debts.observeFlow(w.start, w.endExclusive),
            reportWindowCombiner(this, w),
        ),
    )
}
