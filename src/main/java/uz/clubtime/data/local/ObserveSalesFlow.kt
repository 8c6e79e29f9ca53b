package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.SaleEntity
import uz.clubtime.domain.model.Sale

/**
 * Maps every emitted list of sale rows to domain sales.
 */
private class ObserveSalesFlow(
    private val flow: Flow<List<SaleEntity>>,
) : Flow<List<Sale>> {
    /**
     * Runs once per collector; each collection starts a fresh collection of the upstream row flow.
     */
    override suspend fun collect(collector: FlowCollector<List<Sale>>) {
        // An empty row list emits an empty sale list, so observers still see that nothing matches.
        flow.collect { rows -> collector.emit(rows.map { it.toDomain() }) }
    }
}
