/*
 * Wraps the generated pending-operation queries as a local outbox: suspend calls run each query on
 * Dispatchers.Default, and the observe functions return flows that re-query on table changes.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import uz.clubtime.core.util.newId
import uz.clubtime.db.PendingOp
import uz.clubtime.db.PendingOpQueries
import uz.clubtime.db.TimeClubDb

/** SQLite navbat. */
class OutboxDataSource(private val db: TimeClubDb) {
    /**
     * A getter, so each access reads db.pendingOpQueries again instead of storing it.
     */
    private val q: PendingOpQueries get() = db.pendingOpQueries

    /**
     * uid defaults to a fresh newId() on each call unless the caller passes one.
     */
    suspend fun enqueue(type: String, payload: String, now: Long, uid: String = newId()) =
        withContext(Dispatchers.Default) { q.insert(type, payload, now, uid) }

    suspend fun all(): List<PendingOp> = withContext(Dispatchers.Default) { q.selectAll().executeAsList() }
    suspend fun delete(id: Long) = withContext(Dispatchers.Default) { q.deleteById(id) }
    suspend fun bumpAttempts(id: Long) = withContext(Dispatchers.Default) { q.bumpAttempts(id) }
    /**
     * executeAsOne expects the count query to return exactly one row.
     */
    suspend fun count(): Long = withContext(Dispatchers.Default) { q.count().executeAsOne() }

    // Yozuvlar o'zgarganda avtomatik yangilanadigan oqim.
    fun observeCount(): Flow<Long> = q.count().asFlow().mapToOne(Dispatchers.Default)
    /**
     * Emits a new list each time the rows change.
     */
    fun observeAll(): Flow<List<PendingOp>> = q.selectAll().asFlow().mapToList(Dispatchers.Default)
}
