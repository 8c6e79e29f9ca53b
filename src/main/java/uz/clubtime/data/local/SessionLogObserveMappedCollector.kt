package uz.clubtime.data.local

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.SessionLogEntity
import uz.clubtime.domain.model.SessionLog

/**
 * Turns each database batch into a domain list; one upstream emission yields exactly one
 * downstream emission, empty lists included.
 */
class SessionLogObserveMappedCollector(
    private val unsafeFlow: FlowCollector<List<SessionLog>>
) : FlowCollector<List<SessionLogEntity>> {
    override suspend fun emit(value: List<SessionLogEntity>) {
        unsafeFlow.emit(
            value.map { it.toDomain() }
        )
    }
}
