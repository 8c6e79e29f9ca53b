/*
 * Flow of DebtFlow values: each collect subscribes to the entry-list source and turns every
 * emitted list into one DebtFlow through DebtFlowMappingCollector and the given data source.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.DebtEntryEntity
import uz.clubtime.domain.model.DebtFlow

class DebtFlowMappingFlow(private val source: Flow<List<DebtEntryEntity>>, private val dataSource: DebtLocalDataSource) : Flow<DebtFlow> {
    override suspend fun collect(collector: FlowCollector<DebtFlow>) {
        source.collect(DebtFlowMappingCollector(collector, dataSource))
    }
}
