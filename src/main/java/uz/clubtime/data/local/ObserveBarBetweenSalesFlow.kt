/*
 * Wraps a flow of sale-row lists so that each emitted list is converted, row by row, to domain
 * sales.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.SaleEntity
import uz.clubtime.domain.model.Sale

private class ObserveBarBetweenSalesFlow(
    private val flow: Flow<List<SaleEntity>>,
) : Flow<List<Sale>> {
    override suspend fun collect(collector: FlowCollector<List<Sale>>) {
        // Each upstream list yields exactly one emission in the same order, and an empty list
        // emits an empty list.
        flow.collect { rows -> collector.emit(rows.map { it.toDomain() }) }
    }
}
