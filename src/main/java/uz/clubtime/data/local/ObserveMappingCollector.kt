/*
 * Receives lists of database expense rows and forwards each list, converted element by element to
 * domain expenses, to the wrapped collector.
 */
package uz.clubtime.data.local

import uz.clubtime.db.ExpenseEntity
import uz.clubtime.domain.model.Expense

internal class ObserveMappingCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<Expense>>,
) : kotlinx.coroutines.flow.FlowCollector<List<ExpenseEntity>> {
    override suspend fun emit(value: List<ExpenseEntity>) {
        // An empty list is forwarded as an empty list.
        downstream.emit(value.map { it.toDomain() })
    }
}
