package uz.clubtime.data.local

import app.cash.sqldelight.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant

/**
 * Each time the upstream query emits, rebuilds the sales aggregate for the given period on
 * [Dispatchers.Default] and emits it.
 */
private class ObserveReportFlow(
    private val flow: Flow<Query<*>>,
    private val source: SaleLocalDataSource,
    private val start: Instant,
    private val endExclusive: Instant,
    private val prevStart: Instant,
) : Flow<SalesAggregate> {
    /**
     * The query value itself is ignored; each emission only signals that the aggregate must be
     * rebuilt.
     */
    override suspend fun collect(collector: FlowCollector<SalesAggregate>) {
        // Aggregation runs off the collector's dispatcher on Default, then emits back in the
        // collector's context, so emit never runs inside withContext.
        flow.collect { collector.emit(withContext(Dispatchers.Default) { source.buildAggregate(start, endExclusive, prevStart) }) }
    }
}
