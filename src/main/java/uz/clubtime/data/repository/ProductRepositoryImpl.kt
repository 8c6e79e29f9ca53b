/*
 * Keeps bar products and bar categories in local storage and queues every change as an outbox
 * entry made of a type string and an encoded OutboxPayload. Each write first asks the
 * ControlManager whether writes are allowed, then updates the local source, then calls enqueue, so
 * the local store and the queue change together on success. Product ids from callers are resolved
 * through the alias store before lookup or write. Direct sales check the whole cart first, then
 * write stock, sale and outbox rows in one database transaction, bypassing the local data sources.
 */
package uz.clubtime.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.coroutines.flow.Flow
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.newId
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.local.CategoryLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.toDto
import uz.clubtime.data.remote.dto.SaleDto
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.IdAliasStore
import uz.clubtime.data.sync.encode
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.outboxJson
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PriceTake
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.Sale
import uz.clubtime.domain.model.SaleKind
import uz.clubtime.domain.repository.ProductRepository

/**
 * Every write method returns AppResult.Error("not_controller") without touching storage when
 * control.allowWrite() is false; only the observe methods and previewSale skip that check.
 */
class ProductRepositoryImpl(
    private val local: ProductLocalDataSource,
    private val outbox: OutboxDataSource,
    private val sales: SaleLocalDataSource,
    private val categories: CategoryLocalDataSource,
    private val stations: StationLocalDataSource,
    private val aliases: IdAliasStore,
    private val db: TimeClubDb,
    private val control: ControlManager,
) : ProductRepository {

    /** Resolves a product id through the alias store. */
    private fun rid(id: String) = aliases.product(id)

    /**
     * Reads come straight from the local source's flow, so writes made here show up through it.
     */
    override fun observeProducts(): Flow<List<Product>> = local.observe()

    override suspend fun sync() {}

    /**
     * The id is stored as given, unlike the update methods, which pass it through rid; only the
     * name is title-cased before storing and queuing.
     */
    override suspend fun addProduct(product: Product): AppResult<Product> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val fixed = product.copy(name = product.name.titleCased())
        local.upsert(fixed)
        enqueue("CREATE_PRODUCT", fixed.toPayload())
        return AppResult.Success(fixed)
    }

    override suspend fun updateProduct(product: Product): AppResult<Product> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // Resolving the id first makes the upsert and the UPDATE_PRODUCT entry target the aliased
        // id rather than the caller's.
        val fixed = product.copy(id = rid(product.id), name = product.name.titleCased())
        local.upsert(fixed)
        enqueue("UPDATE_PRODUCT", fixed.toPayload())
        return AppResult.Success(fixed)
    }

    override suspend fun deleteProduct(id: String): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val id = rid(id)
        val product = local.get(id)
        // Only a known product with positive stock blocks deletion; an unknown id still goes on to
        // delete and enqueue.
        if (product != null && product.stock > 0) return AppResult.Error("product_has_stock")
        // A product is in use when any station's current session has a bar-tab line with the
        // resolved id; stations without a session or tab are passed over.
        if (stations.getAll().any { st -> st.session?.barTab?.any { it.productId == id } == true }) {
            return AppResult.Error("product_in_use")
        }
        local.delete(id)
        enqueue("DELETE_PRODUCT", OutboxPayload(productId = id))
        return AppResult.Success(Unit)
    }

    override suspend fun restock(id: String, addQty: Int): AppResult<Product> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val id = rid(id)
        val current = local.get(id) ?: return AppResult.Error("Product not found")
        // Zero or negative quantities return the product unchanged and queue nothing; for example,
        // stock 5 with addQty 3 becomes 8 and the RESTOCK entry carries the delta 3, not the
        // total.
        if (addQty <= 0) return AppResult.Success(current)
        val updated = current.copy(stock = current.stock + addQty)
        local.upsert(updated)
        enqueue("RESTOCK", OutboxPayload(productId = id, addQty = addQty))
        return AppResult.Success(updated)
    }

    override suspend fun setStock(id: String, newStock: Int): AppResult<Product> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val id = rid(id)
        val current = local.get(id) ?: return AppResult.Error("Product not found")
        // Negative input is clamped to 0, and the queued UPDATE_PRODUCT carries the absolute
        // stock, not a delta.
        val updated = current.copy(stock = newStock.coerceAtLeast(0))
        local.upsert(updated)
        enqueue("UPDATE_PRODUCT", updated.toPayload())
        return AppResult.Success(updated)
    }

    override suspend fun sellDirect(
        items: List<BarLine>,
        payMethod: PayMethod,
    ): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        if (items.isEmpty()) return AppResult.Error("Empty cart")

        // All lines are validated before anything is written: a missing product or short stock
        // returns an error with no stock deducted. Lines for the same product are checked against
        // their combined quantity, and each line starts from the stock left by the earlier ones.
        val taken = mutableMapOf<String, Int>()
        // The returns inside map leave sellDirect itself. For example, with stock 5 and two lines
        // of 2 and 3, the second line sees prior 2 and 2+3 fits; a second line of 4 gives 6 > 5
        // and fails.
        val lines = items.map { line ->
            val product = local.get(rid(line.productId))
                ?: return AppResult.Error("Product not found")
            val prior = taken[product.id] ?: 0
            if (product.stock < prior + line.qty) {
                return AppResult.Error("Out of stock: ${product.name}")
            }
            taken[product.id] = prior + line.qty
            product.copy(stock = product.stock - prior) to line
        }

        // One instant serves the whole cart: receiptId ties all lines into one receipt, and sale
        // ids differ only by their line index.
        val now = Clock.System.now()
        val stamp = now.toEpochMilliseconds()
        val receiptId = "r_$stamp"

        // Deduct stock and record every sale and outbox row in one transaction.
        withContext(Dispatchers.Default) {
            db.transaction {
                lines.forEachIndexed { i, (product, line) ->
                    val updated = product.copy(stock = product.stock - line.qty)
                    db.productEntityQueries.upsert(
                        updated.id, updated.name, updated.categoryId,
                        updated.sellPrice, updated.costPrice, updated.unit,
                        updated.unitValue, updated.stock.toLong(),
                    )
                    // Outbox rows here go straight to pendingOpQueries inside the transaction,
                    // with the shared stamp and a fresh id, instead of through enqueue.
                    db.pendingOpQueries.insert(
                        "UPDATE_PRODUCT",
                        encode(updated.toPayload()),
                        stamp,
                        newId(),
                    )

                    // Money is per line: qty 3 at a sellPrice of 2000 gives amount 6000, and cost
                    // is derived the same way from costPrice.
                    val sale = Sale(
                        id = "s_${stamp}_w$i",
                        ts = now,
                        kind = SaleKind.BAR,
                        refId = rid(line.productId),
                        name = null,
                        amount = line.qty * product.sellPrice,
                        qty = line.qty,
                        cost = line.qty * product.costPrice,
                        payMethod = payMethod,
                        receiptId = receiptId,
                        productName = product.name,
                    )
                    // The sale row stores the time in epoch seconds, while the outbox rows use the
                    // millisecond stamp.
                    db.saleEntityQueries.insertSale(
                        sale.id,
                        sale.ts.epochSeconds,
                        sale.kind.name,
                        sale.refId,
                        sale.name,
                        sale.amount,
                        sale.qty.toLong(),
                        sale.cost,
                        sale.payMethod?.name,
                        sale.receiptId,
                        sale.productName,
                        sale.stationCategory,
                    )
                    // The sale is first turned into a SaleDto JSON string, which is then nested
                    // inside the payload that encode serializes.
                    db.pendingOpQueries.insert(
                        "CREATE_SALE",
                        encode(
                            OutboxPayload(
                                sale = outboxJson.encodeToString(
                                    SaleDto.serializer(),
                                    sale.toDto(),
                                ),
                            )
                        ),
                        stamp,
                        newId(),
                    )
                }
            }
        }
        return AppResult.Success(Unit)
    }

    override suspend fun changeCategory(id: String, categoryId: String): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val id = rid(id)
        val product = local.get(id) ?: return AppResult.Error("Product not found")
        // The target categoryId is written as given; it is not looked up among categories.
        local.upsert(product.copy(categoryId = categoryId))
        enqueue("UPDATE_PRODUCT", product.copy(categoryId = categoryId).toPayload())
        return AppResult.Success(Unit)
    }

    /**
     * Quotes the whole quantity at the current sell price in a single PriceTake; an unknown
     * product yields an empty list.
     */
    override suspend fun previewSale(productId: String, qty: Int): List<PriceTake> {
        val product = local.get(rid(productId)) ?: return emptyList()
        return listOf(PriceTake(qty, product.sellPrice))
    }

    // --- Bar Categories ---
    override fun observeCategories(): Flow<List<BarCategory>> = categories.observe()

    override suspend fun addCategory(name: String, icon: String): AppResult<BarCategory> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val trimmed = name.titleCased()
        // The empty check runs on the title-cased result, not on the raw input.
        if (trimmed.isEmpty()) return AppResult.Error("Empty name")
        val existing = categories.getAll()
        // Names are compared ignoring case, so a name differing only in letter case counts as
        // existing.
        if (existing.any { it.name.equals(trimmed, ignoreCase = true) }) {
            return AppResult.Error("Category exists")
        }
        val category = BarCategory(
            id = newId(),
            name = trimmed,
            icon = icon,
            sort = (existing.maxOfOrNull { it.sort } ?: -1) + 1,
        )
        categories.upsert(category)
        enqueue("UPSERT_CATEGORY", category.toPayload())
        return AppResult.Success(category)
    }

    override suspend fun updateCategory(category: BarCategory): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val fixed = category.copy(name = category.name.titleCased())
        categories.upsert(fixed)
        enqueue("UPSERT_CATEGORY", fixed.toPayload())
        return AppResult.Success(Unit)
    }

    override suspend fun deleteCategory(id: String, moveProductsTo: String?): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val inside = local.getAll().filter { it.categoryId == id }
        // An empty category can be deleted with moveProductsTo null, since the loop below then has
        // nothing to re-home.
        if (inside.isNotEmpty() && moveProductsTo == null) {
            return AppResult.Error("Category not empty")
        }
        // Re-home products before dropping the category.
        inside.forEach { p ->
            val moved = p.copy(categoryId = moveProductsTo!!)
            local.upsert(moved)
            enqueue("UPDATE_PRODUCT", moved.toPayload())
        }
        categories.delete(id)
        enqueue("DELETE_CATEGORY", OutboxPayload(barCategoryId = id))
        return AppResult.Success(Unit)
    }

    /**
     * Each entry is stamped with the current time in milliseconds at the moment it is queued.
     */
    private suspend fun enqueue(type: String, payload: OutboxPayload) {
        outbox.enqueue(type, encode(payload), Clock.System.now().toEpochMilliseconds())
    }

    /**
     * Sends the full product snapshot, including absolute stock, so a receiver can overwrite
     * rather than merge.
     */
    private fun Product.toPayload() = OutboxPayload(
        productId = id,
        name = name,
        categoryId = categoryId,
        sellPrice = sellPrice,
        costPrice = costPrice,
        unit = unit,
        unitValue = unitValue,
        stock = stock,
    )

    /**
     * Category payloads carry the sort order along with the name and icon.
     */
    private fun BarCategory.toPayload() = OutboxPayload(
        barCategoryId = id,
        name = name,
        icon = icon,
        sort = sort,
    )
}
