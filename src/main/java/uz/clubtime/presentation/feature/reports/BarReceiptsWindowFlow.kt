/*
 * Streams bar receipts for one report window by joining the sales between the window's start and
 * exclusive end with the product list. The combiner runs again whenever either source emits, once
 * both have emitted at least once. The input triple carries the range, the span and a row limit.
 */
package uz.clubtime.presentation.feature.reports

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import uz.clubtime.domain.model.ReportRange

internal suspend fun ReportsViewModel.barReceiptsWindowFlow(
    collector: FlowCollector<Pair<List<BarReceipt>, Boolean>>,
    input: Triple<ReportRange, ReportSpan, Long>,
) {
    val (r, custom, limValue) = input
    val lim = limValue
    // The window bounds are fixed for this call, so a new range or span takes effect only through
    // a fresh call. For example, a limit of 50 makes the query ask for 51 rows.
    val w = reportWindow(r, custom)
    collector.emitAll(
        combine(
            // One row beyond the limit is requested; the combiner receives the limit itself.
            sales.observeBarBetween(
                start = w.start,
                endExclusive = w.endExclusive,
                limit = lim + 1,
            ),
            productRepo.observeProducts(),
            reportsBarCombiner(lim),
        ),
    )
}
