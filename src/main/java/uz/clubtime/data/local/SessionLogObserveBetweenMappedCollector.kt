package uz.clubtime.data.local

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.SessionLogEntity
import uz.clubtime.domain.model.SessionLog

/**
 * Maps entity batches to domain models one to one, preserving order; an empty batch still emits an
 * empty list.
 */
class SessionLogObserveBetweenMappedCollector(
    private val unsafeFlow: FlowCollector<List<SessionLog>>
) : FlowCollector<List<SessionLogEntity>> {
    override suspend fun emit(value: List<SessionLogEntity>) {
        unsafeFlow.emit(
            value.map { it.toDomain() }
        )
    }
}
