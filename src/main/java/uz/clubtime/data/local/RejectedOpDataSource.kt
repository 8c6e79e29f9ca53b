/*
 * Keeps operations the server rejected in a SQLDelight table and reads them back either once, as a
 * list or count, or as flows that emit again whenever the table changes. Each write and each
 * one-shot read is switched to Dispatchers.Default, and the flows map their query results there
 * too. Each add is followed by a trim, so the table never stays above MAX_ROWS after an add
 * returns.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import uz.clubtime.db.RejectedOp
import uz.clubtime.db.RejectedOpQueries
import uz.clubtime.db.TimeClubDb

/** Операции, которые сервер НЕ принял.
 *  Сохраняем их в отдельной таблице, не больше 200 строк. */
class RejectedOpDataSource(private val db: TimeClubDb) {
    /**
     * Getter reads db.rejectedOpQueries on every access instead of caching it in a field.
     */
    private val q: RejectedOpQueries get() = db.rejectedOpQueries

    suspend fun add(
        type: String,
        payload: String,
        createdAt: Long,
        rejectedAt: Long,
        reason: String,
        httpCode: Int?,
        uid: String = "",
    ) = withContext(Dispatchers.Default) {
        // A null httpCode is stored as null; a present code is widened to Long to match the
        // query's parameter type.
        q.insert(type, payload, createdAt, rejectedAt, reason, httpCode?.toLong(), uid)
        // Trim runs after the insert, so the new row counts toward the cap: 200 stored rows plus
        // one insert gives 201, which trim cuts back to 200.
        q.trim(MAX_ROWS)
    }

    suspend fun all(): List<RejectedOp> = withContext(Dispatchers.Default) {
        q.selectAll().executeAsList()
    }

    suspend fun delete(id: Long) = withContext(Dispatchers.Default) {
        q.deleteById(id)
    }

    suspend fun clear() = withContext(Dispatchers.Default) {
        q.clearAll()
    }

    suspend fun count(): Long = withContext(Dispatchers.Default) {
        // executeAsOne expects the count query to return exactly one row.
        q.count().executeAsOne()
    }

    /**
     * Re-runs the count query each time the table is invalidated.
     */
    fun observeCount(): Flow<Long> = q.count()
        .asFlow()
        .mapToOne(Dispatchers.Default)

    fun observeAll(): Flow<List<RejectedOp>> = q.selectAll()
        .asFlow()
        .mapToList(Dispatchers.Default)

    private companion object {
        const val MAX_ROWS = 200L
    }
}
