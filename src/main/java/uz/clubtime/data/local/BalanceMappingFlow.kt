/*
 * Wraps a flow of balance query rows; each collect starts collecting the source and routes every
 * list through BalanceMappingCollector into DebtorBalance lists.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.SelectWithBalance
import uz.clubtime.domain.model.DebtorBalance

class BalanceMappingFlow(private val source: Flow<List<SelectWithBalance>>) : Flow<List<DebtorBalance>> {
    override suspend fun collect(collector: FlowCollector<List<DebtorBalance>>) {
        source.collect(BalanceMappingCollector(collector))
    }
}
