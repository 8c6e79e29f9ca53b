/*
 * Maps each emitted list of manual report rows to VoidedAgg values, one per row in the same order,
 * and forwards it to the wrapped collector.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.ReportManualByStation

class SessionLogObserveManualMappedCollector(
    private val unsafeFlow: FlowCollector<List<VoidedAgg>>
) : FlowCollector<List<ReportManualByStation>> {
    override suspend fun emit(value: List<ReportManualByStation>) {
        unsafeFlow.emit(
            value.map {
                VoidedAgg(it.stationId, it.stationName, it.category, it.cnt.toInt())
            }
        )
    }
}
