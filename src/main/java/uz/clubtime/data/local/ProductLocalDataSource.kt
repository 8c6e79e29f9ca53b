/*
 * Wraps the generated product queries, turning each row into a domain Product and running every
 * one-shot call on the Default dispatcher. observe re-runs the select and emits a new mapped list
 * each time the query is notified of a change, while the suspend methods read or write once.
 */
package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import uz.clubtime.db.ProductEntity
import uz.clubtime.db.ProductEntityQueries
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.Product

class ProductLocalDataSource(private val db: TimeClubDb) {
    private val q: ProductEntityQueries get() = db.productEntityQueries

    fun observe(): Flow<List<Product>> =
        q.selectAll().asFlow().mapToList(Dispatchers.Default).map { it.map(ProductEntity::toDomain) }

    suspend fun count(): Long = withContext(Dispatchers.Default) { q.count().executeAsOne() }

    suspend fun get(id: String): Product? = withContext(Dispatchers.Default) {
        // Loads all rows and matches the id in memory, returning null when none matches.
        q.selectAll().executeAsList().find { it.id == id }?.toDomain()
    }

    suspend fun getAll(): List<Product> = withContext(Dispatchers.Default) {
        q.selectAll().executeAsList().map { it.toDomain() }
    }

    suspend fun upsert(p: Product): Unit = withContext(Dispatchers.Default) {
        // stock is widened to Long to match the upsert parameter.
        q.upsert(p.id, p.name, p.categoryId, p.sellPrice, p.costPrice, p.unit, p.unitValue, p.stock.toLong())
    }

    suspend fun delete(id: String): Unit = withContext(Dispatchers.Default) { q.deleteById(id) }

    suspend fun replaceAll(products: List<Product>): Unit = withContext(Dispatchers.Default) {
        // Clearing and reinserting share one transaction, so a failure rolls back the clear too;
        // an empty list leaves the table empty.
        db.transaction {
            q.clearAll()
            products.forEach { p ->
                q.upsert(p.id, p.name, p.categoryId, p.sellPrice, p.costPrice, p.unit, p.unitValue, p.stock.toLong())
            }
        }
    }
}
