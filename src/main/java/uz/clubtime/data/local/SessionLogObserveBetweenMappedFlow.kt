/*
 * Turns a flow of entity lists into a flow of domain lists by collecting upstream through
 * SessionLogObserveBetweenMappedCollector.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.SessionLogEntity
import uz.clubtime.domain.model.SessionLog

class SessionLogObserveBetweenMappedFlow(
    private val upstream: Flow<List<SessionLogEntity>>
) : Flow<List<SessionLog>> {
    override suspend fun collect(collector: FlowCollector<List<SessionLog>>) {
        // Suspends while the upstream flow is collected, and each upstream list reaches the
        // collector already mapped.
        upstream.collect(
            SessionLogObserveBetweenMappedCollector(collector)
        )
    }
}
