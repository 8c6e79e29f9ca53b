/*
 * Hands each emitted list of debt entries to the data source's toFlow and emits the single
 * resulting DebtFlow to the wrapped collector.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.DebtEntryEntity
import uz.clubtime.domain.model.DebtFlow

class DebtFlowMappingCollector(private val downstream: FlowCollector<DebtFlow>, private val dataSource: DebtLocalDataSource) : FlowCollector<List<DebtEntryEntity>> {
    override suspend fun emit(value: List<DebtEntryEntity>) {
        downstream.emit(dataSource.toFlow(value))
    }
}
