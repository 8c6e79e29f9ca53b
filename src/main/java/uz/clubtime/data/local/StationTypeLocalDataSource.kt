/*
 * Maps SQLDelight station-type rows to StationTypeDef values and writes those values back through
 * the generated queries. observe re-runs selectAll and emits a fresh converted list each time the
 * query is notified of a change. The other calls run once on Dispatchers.Default and suspend until
 * the query finishes.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import uz.clubtime.db.StationTypeEntity
import uz.clubtime.db.StationTypeEntityQueries
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeDef

class StationTypeLocalDataSource(private val db: TimeClubDb) {
    /**
     * A getter rather than a stored field, so each access goes back to db for its queries object.
     */
    private val q: StationTypeEntityQueries get() = db.stationTypeEntityQueries

    fun observe(): Flow<List<StationTypeDef>> =
        q.selectAll().asFlow().mapToList(Dispatchers.Default).map { rows -> rows.map { it.toDomain() } }

    suspend fun getAll(): List<StationTypeDef> = withContext(Dispatchers.Default) {
        q.selectAll().executeAsList().map { it.toDomain() }
    }

    suspend fun upsert(def: StationTypeDef) = withContext(Dispatchers.Default) {
        // Arguments follow the query's parameter order: the enum is stored by its name string, and
        // sort is widened to Long.
        q.upsert(def.name, def.type.name, def.rateHourly, def.sort.toLong(), def.id, def.designId)
    }

    suspend fun delete(name: String) = withContext(Dispatchers.Default) { q.deleteByName(name) }

    /**
     * Rows can be removed either by name or by id.
     */
    suspend fun deleteById(id: String) = withContext(Dispatchers.Default) { q.deleteById(id) }

    // A missing or unknown stored type falls back to BILLIARD.
    private fun StationTypeEntity.toDomain() = StationTypeDef(
        name = name,
        type = type?.let { runCatching { StationType.valueOf(it) }.getOrNull() } ?: StationType.BILLIARD,
        rateHourly = rateHourly,
        sort = sort.toInt(),
        id = id,
        designId = designId,
    )
}
