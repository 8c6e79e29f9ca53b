/*
 * Streams session logs between the window's start and exclusive end, capped by a limit. The same
 * limit goes to mapSessionLogs, which produces the list paired with a Long.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.SessionLog

internal suspend fun ReportsViewModel.sessionLogsBetweenFlow(
    collector: FlowCollector<Pair<List<SessionLog>, Long>>,
    input: Triple<ReportRange, ReportSpan, Long>,
) {
    val (r, c, limValue) = input
    val lim = limValue
    val w = reportWindow(r, c)
    // Unlike the bar receipts query, this one passes the limit unchanged and does not add an extra
    // row.
    collector.emitAll(
        sessionLogs
            .observeBetween(
                start = w.start,
                end = w.endExclusive,
                limit = lim,
            )
            .mapSessionLogs(lim),
    )
}
