/*
 * Exposes a stream of manual report rows as VoidedAgg lists by collecting upstream through
 * SessionLogObserveManualMappedCollector, which converts each emitted list.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.ReportManualByStation

class SessionLogObserveManualMappedFlow(
    private val upstream: Flow<List<ReportManualByStation>>
) : Flow<List<VoidedAgg>> {
    override suspend fun collect(collector: FlowCollector<List<VoidedAgg>>) {
        upstream.collect(
            SessionLogObserveManualMappedCollector(collector)
        )
    }
}
