package uz.clubtime.data.local

import uz.clubtime.db.ExpenseEntity
import uz.clubtime.domain.model.Expense

internal class ObserveRangeMappingCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<Expense>>,
) : kotlinx.coroutines.flow.FlowCollector<List<ExpenseEntity>> {
    /**
     * Conversion runs in the upstream emitter's coroutine before downstream sees the list.
     */
    override suspend fun emit(value: List<ExpenseEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
