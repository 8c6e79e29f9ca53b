/*
 * Keeps a local SQLDelight copy of the rental items, turning rows into domain objects on read and
 * flattening items into columns on write. Single upserts and deletes record a shared last-write
 * time. A non-forced replaceAll within the hold window after that time is skipped, so a recent
 * local edit is not overwritten.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import uz.clubtime.db.RentalItemEntityQueries
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.RentalItem

/** SQLDelight-backed cache of the rental catalogue. */
class RentalItemLocalDataSource(private val db: TimeClubDb) {

    private val q: RentalItemEntityQueries get() = db.rentalItemEntityQueries

    /**
     * Epoch ms of the latest upsert or delete. At 0 the hold has long passed, so the first
     * non-forced replaceAll runs.
     */
    private var lastLocalWriteAt: Long = 0L

    fun observe(): Flow<List<RentalItem>> =
        q.selectAll().asFlow().mapToList(Dispatchers.Default).map { list -> list.map { it.toDomain() } }

    suspend fun getAll(): List<RentalItem> = withContext(Dispatchers.Default) {
        q.selectAll().executeAsList().map { it.toDomain() }
    }

    suspend fun get(id: String): RentalItem? = withContext(Dispatchers.Default) {
        // Loads every row and filters in memory, returning null when no id matches.
        q.selectAll().executeAsList().firstOrNull { it.id == id }?.toDomain()
    }

    suspend fun count(): Long = withContext(Dispatchers.Default) { q.count().executeAsOne() }

    suspend fun upsert(item: RentalItem) = withContext(Dispatchers.Default) {
        lastLocalWriteAt = nowMs()
        // The kind is stored as its enum name, and isActive as 1 or 0.
        q.upsert(item.id, item.name, item.kind.name, item.rateHourly, item.quantity.toLong(), if (item.isActive) 1L else 0L)
    }

    suspend fun delete(id: String) = withContext(Dispatchers.Default) {
        lastLocalWriteAt = nowMs()
        q.deleteById(id)
    }

    suspend fun replaceAll(items: List<RentalItem>, force: Boolean = false) =
        withContext(Dispatchers.Default) {
            // For example, a write at 100000 ms and a call at 110000 ms give 10000 < 15000, so
            // nothing changes.
            if (!force && nowMs() - lastLocalWriteAt < MIRROR_HOLD_MS) return@withContext
            // The clear and the reinserts commit together, and an empty list leaves the table
            // empty.
            db.transaction {
                q.clearAll()
                for (item in items) {
                    q.upsert(
                        item.id, item.name, item.kind.name, item.rateHourly, item.quantity.toLong(),
                        if (item.isActive) 1L else 0L,
                    )
                }
            }
        }

    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

    private companion object {
        /** After a local write, non-forced [replaceAll] calls are skipped for this long. */
        const val MIRROR_HOLD_MS = 15_000L
    }
}
