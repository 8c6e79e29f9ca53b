/*
 * Flow of DebtEntry lists over an entity-list source; each collect runs the source again and maps
 * every list through EntryMappingCollector.
 */
package uz.clubtime.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.db.DebtEntryEntity
import uz.clubtime.domain.model.DebtEntry

class EntryMappingFlow(private val source: Flow<List<DebtEntryEntity>>) : Flow<List<DebtEntry>> {
    override suspend fun collect(collector: FlowCollector<List<DebtEntry>>) {
        source.collect(EntryMappingCollector(collector))
    }
}
