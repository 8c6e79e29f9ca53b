package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod

class ExpenseLocalDataSource(private val db: TimeClubDb) {
    /**
     * A getter, so each call re-reads db.expenseEntityQueries.
     */
    private val q get() = db.expenseEntityQueries

    fun observe(): Flow<List<Expense>> =
        q.selectAll().asFlow().mapToList(Dispatchers.Default).map { rows -> rows.map { it.toDomain() } }

    /** Expenses whose `at` falls within the range from [start] to [end]. */
    fun observeRange(start: Instant, end: Instant): Flow<List<Expense>> =
        q.selectRange(start.epochSeconds, end.epochSeconds)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toDomain() } }

    /**
     * The order of the pages follows selectPage, and limit and offset are passed through
     * unchanged, so the caller must advance offset by limit.
     */
    suspend fun page(limit: Long, offset: Long): List<Expense> =
        withContext(Dispatchers.Default) {
            q.selectPage(limit, offset).executeAsList().map { it.toDomain() }
        }

    /**
     * Null when no row has this id.
     */
    suspend fun get(id: String): Expense? = withContext(Dispatchers.Default) {
        q.byId(id).executeAsOneOrNull()?.toDomain()
    }

    suspend fun count(): Long = withContext(Dispatchers.Default) { q.count().executeAsOne() }

    /** Sums `amount` by payment method within the range from [start] to [end].
     *  Rows with an unknown payment method are skipped. */
    suspend fun byMethod(start: Instant, end: Instant): Map<PayMethod, Long> =
        withContext(Dispatchers.Default) {
            // Enum names are stored as text, so renaming a PayMethod constant makes older rows
            // drop out of this map rather than fail.
            q.sumByMethod(start.epochSeconds, end.epochSeconds)
                .executeAsList()
                .mapNotNull { r ->
                    runCatching { PayMethod.valueOf(r.payMethod) }.getOrNull()
                        ?.let { it to (r.total ?: 0L) }
                }
                .toMap()
        }

    /** Sums `amount` by category within the range from [start] to [end].
     *  Unknown categories are counted as OTHER. */
    suspend fun byCategory(start: Instant, end: Instant): Map<ExpenseCategory, Long> =
        withContext(Dispatchers.Default) {
            // Names are mapped to enum constants here, so several unknown category names all
            // become OTHER; their totals are summed together.
            q.sumByCategory(start.epochSeconds, end.epochSeconds)
                .executeAsList()
                .map { r ->
                    val cat = runCatching { ExpenseCategory.valueOf(r.category) }
                        .getOrDefault(ExpenseCategory.OTHER)
                    // A null total is stored as 0.
                    cat to (r.total ?: 0L)
                }
                .groupBy({ it.first }, { it.second })
                .mapValues { it.value.sum() }
        }

    suspend fun total(start: Instant, end: Instant): Long = withContext(Dispatchers.Default) {
        q.total(start.epochSeconds, end.epochSeconds).executeAsOne()
    }

    suspend fun upsert(e: Expense) = withContext(Dispatchers.Default) {
        // Time is stored as whole epoch seconds, so sub-second precision in `at` is lost on write.
        q.upsert(e.id, e.at.epochSeconds, e.amount, e.category.name, e.payMethod.name, e.note, e.shiftId, e.createdBy)
    }

    suspend fun delete(id: String) = withContext(Dispatchers.Default) { q.deleteById(id) }

    /** Bulk upsert of rows pulled from the server, in a single transaction. */
    suspend fun upsertFromServer(rows: List<Expense>) = withContext(Dispatchers.Default) {
        // The transaction lets a large pull commit once, and a failure on any row rolls back the
        // whole batch.
        db.transaction {
            rows.forEach { e ->
                q.upsert(e.id, e.at.epochSeconds, e.amount, e.category.name, e.payMethod.name, e.note, e.shiftId, e.createdBy)
            }
        }
    }

}
