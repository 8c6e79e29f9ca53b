/*
 * Reads and writes station designs through the generated SQLDelight queries, converting each row
 * to the domain model on read and the model back to columns on write. All database work runs on
 * Dispatchers.Default, and observe re-emits a freshly mapped list whenever the query is notified
 * of a change.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import uz.clubtime.db.StationDesignEntity
import uz.clubtime.db.StationDesignEntityQueries
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType

/**
 * Локальное хранилище дизайнов станций.
 * Неизвестный или пустой тип станции читается как BILLIARD.
 */
public class StationDesignLocalDataSource(private val db: TimeClubDb) {
    /**
     * A getter, so the query object is fetched from db on every access rather than held in a
     * field.
     */
    private val q: StationDesignEntityQueries get() = db.stationDesignEntityQueries

    public fun observe(): Flow<List<StationDesign>> =
        q.selectAll().asFlow().mapToList(Dispatchers.Default).map { rows -> rows.map { it.toDomain() } }

    public suspend fun getAll(): List<StationDesign> = withContext(Dispatchers.Default) {
        q.selectAll().executeAsList().map { it.toDomain() }
    }

    public suspend fun upsert(d: StationDesign): Unit = withContext(Dispatchers.Default) {
        // The type is stored as its enum name string, and sort is widened to Long for the column.
        q.upsert(d.id, d.code, d.name, d.type.name, d.colorFrom, d.colorTo, d.accent, d.art, d.sort.toLong())
    }

    public suspend fun delete(id: String): Unit = withContext(Dispatchers.Default) {
        q.deleteById(id)
    }

    private fun StationDesignEntity.toDomain(): StationDesign = StationDesign(
        id = id, code = code, name = name,
        type = type?.let { runCatching { StationType.valueOf(it) }.getOrNull() } ?: StationType.BILLIARD,
        colorFrom = colorFrom, colorTo = colorTo, accent = accent, art = art,
        sort = sort.toInt(),
    )
}
