/*
 * Builds an open-ended report covering everything from a start instant onward. It uses the same
 * nested combine as the windowed report, but the end is fixed at DISTANT_FUTURE.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.Instant

internal suspend fun ReportsViewModel.reportsStartFlow(
    collector: FlowCollector<ReportData>,
    start: Instant?,
) {
    // With no start there is nothing to query. A single empty ReportData is emitted, and the
    // function returns once that one-item flow completes.
    if (start == null) {
        collector.emitAll(flowOf(ReportData()))
        return
    }

    collector.emitAll(
        combine(
            combine(
                sales.observeReport(start, Instant.DISTANT_FUTURE, start),
                productRepo.observeProducts(),
                stationRepo.observeStations(),
                sessionLogs.observeVoided(start, Instant.DISTANT_FUTURE),
                sessionLogs.observeManual(start, Instant.DISTANT_FUTURE),
                reportsStartBaseCombiner,
            ),
            expenses.observeRange(start, Instant.DISTANT_FUTURE),
            debts.observeFlow(start, Instant.DISTANT_FUTURE),
            reportsStartCombiner(this),
        ),
    )
}
