package uz.clubtime.data.local

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.DebtEntryEntity
import uz.clubtime.domain.model.DebtEntry

/**
 * Preserves row order and count; an empty list emits an empty list.
 */
class EntryMappingCollector(private val downstream: FlowCollector<List<DebtEntry>>) : FlowCollector<List<DebtEntryEntity>> {
    override suspend fun emit(value: List<DebtEntryEntity>) { downstream.emit(value.map { it.toDomain() }) }
}
