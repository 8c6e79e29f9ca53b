/*
 * Maps each emitted list of voided report rows to VoidedAgg values, keeping row order and count,
 * then forwards the list to the wrapped collector.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.ReportVoidedByStation

class SessionLogObserveVoidedMappedCollector(
    private val unsafeFlow: FlowCollector<List<VoidedAgg>>
) : FlowCollector<List<ReportVoidedByStation>> {
    override suspend fun emit(value: List<ReportVoidedByStation>) {
        unsafeFlow.emit(
            value.map {
                VoidedAgg(it.stationId, it.stationName, it.category, it.cnt.toInt())
            }
        )
    }
}
