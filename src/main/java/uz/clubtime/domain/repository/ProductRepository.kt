package uz.clubtime.domain.repository

import kotlinx.coroutines.flow.Flow
import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PriceTake
import uz.clubtime.domain.model.Product

/** Cafe / bar inventory + sales repository. */
interface ProductRepository {
    /** Pull from the server into the local cache. */
    suspend fun sync()

    /** Local cache → UI, reactive. */
    fun observeProducts(): Flow<List<Product>>

    /** Create a product; the stored product is returned. */
    suspend fun addProduct(product: Product): AppResult<Product>

    /** Replace a product's editable fields. */
    suspend fun updateProduct(product: Product): AppResult<Product>

    /** Delete a product. */
    suspend fun deleteProduct(id: String): AppResult<Unit>

    /** Add [addQty] to stock. */
    suspend fun restock(id: String, addQty: Int): AppResult<Product>

    /**
     * Sets stock to the absolute [newStock], unlike [restock], which adds a delta.
     */
    suspend fun setStock(id: String, newStock: Int): AppResult<Product>

    /**
     * Returns Unit, unlike the other product edits, which return the stored product.
     */
    suspend fun changeCategory(id: String, categoryId: String): AppResult<Unit>

    /** Record a direct bar sale (no station) of [items], paid with [payMethod]. */
    suspend fun sellDirect(items: List<BarLine>, payMethod: PayMethod): AppResult<Unit>

    /** Price breakdown for selling [qty] of a product. */
    suspend fun previewSale(productId: String, qty: Int): List<PriceTake>

    // Categories
    fun observeCategories(): Flow<List<BarCategory>>
    /**
     * Creates a category from [name] and [icon] and returns the stored category.
     */
    suspend fun addCategory(name: String, icon: String): AppResult<BarCategory>
    /**
     * Saves the fields of an existing [category]; nothing is returned on success.
     */
    suspend fun updateCategory(category: BarCategory): AppResult<Unit>

    /** Delete a category, moving its products to [moveProductsTo] when given. */
    suspend fun deleteCategory(
        id: String,
        moveProductsTo: String?,
    ): AppResult<Unit>
}
