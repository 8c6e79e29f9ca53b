/*
 * Exposes a flow of database expense lists as a flow of domain expenses by routing every emission
 * through ObserveMappingCollector.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import uz.clubtime.db.ExpenseEntity
import uz.clubtime.domain.model.Expense

internal class ObserveMappingFlow(
    private val upstream: Flow<List<ExpenseEntity>>,
) : Flow<List<Expense>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Expense>>) {
        // Each collect call starts its own upstream collection; nothing is shared between
        // collectors.
        upstream.collect(ObserveMappingCollector(collector))
    }
}
