/*
 * Turns a flow of expense row lists into a flow of domain expense lists, with
 * ObserveRangeMappingCollector doing the per-emission conversion.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import uz.clubtime.db.ExpenseEntity
import uz.clubtime.domain.model.Expense

internal class ObserveRangeMappingFlow(
    private val upstream: Flow<List<ExpenseEntity>>,
) : Flow<List<Expense>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Expense>>) {
        // Upstream is collected anew for every downstream collector, and the call suspends until
        // it completes.
        upstream.collect(ObserveRangeMappingCollector(collector))
    }
}
