/*
 * Builds ReportData for a window from the same five sales-side sources that reportWindowFlow uses,
 * leaving out expenses and debts. It uses a single combine with a combiner that also receives the
 * view model and the window.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import uz.clubtime.domain.model.ReportRange

internal suspend fun ReportsViewModel.reportWindowSalesFlow(
    collector: FlowCollector<ReportData>,
    input: Pair<ReportRange, ReportSpan>,
) {
    val (r, c) = input
    val w = reportWindow(r, c)
    // Nothing is emitted until all five sources have produced a value. After that, each change in
    // any source re-runs the combiner with the latest value of every source.
    collector.emitAll(
        combine(
            sales.observeReport(w.start, w.endExclusive, w.prevStart),
            productRepo.observeProducts(),
            stationRepo.observeStations(),
            sessionLogs.observeVoided(w.start, w.endExclusive),
            sessionLogs.observeManual(w.start, w.endExclusive),
            reportWindowSalesCombiner(this, w),
        ),
    )
}
