/*
 * Streams work shifts from workShiftLocal.observeRecent under a row limit. The same limit is
 * passed to mapRecentWorkShifts, and emitAll forwards its output for as long as that flow runs.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import uz.clubtime.domain.model.WorkShift

internal suspend fun ReportsViewModel.recentWorkShiftsFlow(
    collector: FlowCollector<Pair<List<WorkShift>, Long>>,
    input: Long,
) {
    val lim = input
    collector.emitAll(
        workShiftLocal.observeRecent(lim).mapRecentWorkShifts(lim),
    )
}
