/*
 * Turns an entity-list flow into a domain-list flow, and collect suspends while upstream runs,
 * passing every emission through SessionLogObserveMappedCollector before it reaches the collector.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.SessionLogEntity
import uz.clubtime.domain.model.SessionLog

class SessionLogObserveMappedFlow(
    private val upstream: Flow<List<SessionLogEntity>>
) : Flow<List<SessionLog>> {
    override suspend fun collect(collector: FlowCollector<List<SessionLog>>) {
        upstream.collect(
            SessionLogObserveMappedCollector(collector)
        )
    }
}
