/*
 * Exposes voided report rows as VoidedAgg lists by collecting upstream through
 * SessionLogObserveVoidedMappedCollector, so downstream only sees converted lists.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.ReportVoidedByStation

class SessionLogObserveVoidedMappedFlow(
    private val upstream: Flow<List<ReportVoidedByStation>>
) : Flow<List<VoidedAgg>> {
    override suspend fun collect(collector: FlowCollector<List<VoidedAgg>>) {
        upstream.collect(
            SessionLogObserveVoidedMappedCollector(collector)
        )
    }
}
