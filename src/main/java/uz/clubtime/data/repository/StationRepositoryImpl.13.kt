package uz.clubtime.data.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uz.clubtime.core.util.AppResult
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.IdAliasStore
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.repository.StationRepository

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val products: ProductLocalDataSource,
    private val aliases: IdAliasStore,
    private val control: ControlManager,
    /** Serializes read-modify-write of session bar tabs. */
    private val barTabMutex: Mutex,
) : StationRepository {

    override suspend fun addBarLine(
        stationId: String,
        productId: String,
        qty: Int,
        unitPrice: Long,
    ): AppResult<Unit> = barTabMutex.withLock {
        // The controller check runs inside the lock, so it is evaluated together with the tab
        // change it guards.
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return@withLock AppResult.Error("Station not found")
        // A station without an open session has no tab to add to.
        val session = station.session ?: return@withLock AppResult.Error("No session")
        val product = products.get(aliases.product(productId))
        val existing = session.barTab.toMutableList()
        if (qty > 0) {
            if (product == null) return@withLock AppResult.Error("Product not found")
            if (product.stock < qty) return@withLock AppResult.Error("Out of stock: ${product.name}")
            val i = existing.indexOfFirst { it.productId == productId }
            if (i >= 0) {
                val old = existing[i]
                // Merged lines take the current sell price for every unit, while costTotal adds
                // the new units at today's cost price.
                existing[i] = old.copy(
                    qty = old.qty + qty,
                    unitPrice = product.sellPrice,
                    costTotal = old.costTotal + qty * product.costPrice,
                )
            } else {
                existing.add(BarLine(productId, qty, product.sellPrice, qty * product.costPrice))
            }
        } else if (qty < 0) {
            // Return items: shrink the line at its average unit cost, dropping it once empty.
            val idx = existing.indexOfFirst { it.productId == productId }
            if (idx >= 0) {
                val old = existing[idx]
                // A return can never take more units than the line holds.
                val returned = minOf(-qty, old.qty)
                // Average cost uses integer division, so it rounds down: a costTotal of 250 over 3
                // units gives 83, and returning 1 leaves 167.
                val unitCost = if (old.qty > 0) old.costTotal / old.qty else 0L
                val newQty = old.qty - returned
                if (newQty <= 0) {
                    existing.removeAt(idx)
                } else {
                    existing[idx] = old.copy(
                        qty = newQty,
                        costTotal = (old.costTotal - unitCost * returned).coerceAtLeast(0L),
                    )
                }
            }
        }
        // Stock moves opposite to qty, so a negative qty puts units back. When qty is zero, stock
        // stays the same but the change is still sent through mutate.
        product?.let { products.upsert(it.copy(stock = it.stock - qty)) }
        mutate(
            stationId,
            "ADD_BAR",
            OutboxPayload(stationId = stationId, productId = productId, qty = qty),
        ) { st -> st.copy(session = st.session?.copy(barTab = existing) ?: st.session) }
    }
}
