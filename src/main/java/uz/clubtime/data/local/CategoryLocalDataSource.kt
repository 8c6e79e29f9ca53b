/*
 * Turns stored bar category rows into domain BarCategory objects. It offers a live Flow plus
 * one-shot suspend reads and writes, and every query runs on Dispatchers.Default.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import uz.clubtime.db.BarCategoryEntity
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.BarCategory

class CategoryLocalDataSource(private val db: TimeClubDb) {
    /**
     * Being a getter, this reads the queries object from db on each access instead of caching it.
     */
    private val q get() = db.barCategoryEntityQueries

    /**
     * Re-runs selectAll on each query change notification and emits a freshly converted list.
     */
    fun observe(): Flow<List<BarCategory>> =
        q.selectAll().asFlow().mapToList(Dispatchers.Default).map { it.map(BarCategoryEntity::toDomain) }

    suspend fun count(): Long = withContext(Dispatchers.Default) { q.count().executeAsOne() }

    suspend fun getAll(): List<BarCategory> = withContext(Dispatchers.Default) {
        q.selectAll().executeAsList().map(BarCategoryEntity::toDomain)
    }

    suspend fun upsert(c: BarCategory): Unit = withContext(Dispatchers.Default) {
        // Sort is widened to Long to match the query's parameter type.
        q.upsert(c.id, c.name, c.icon, c.sort.toLong())
    }

    suspend fun delete(id: String): Unit = withContext(Dispatchers.Default) {
        q.deleteById(id)
    }
}
