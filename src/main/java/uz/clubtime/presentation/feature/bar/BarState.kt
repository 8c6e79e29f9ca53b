/*
 * Holds the bar screen's immutable UI state and derives views from it: category counts and
 * filtered lists, products without a loaded category, and cart lines priced from preview takes or
 * the sell price.
 */
package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.PriceTake
import uz.clubtime.domain.model.Product

data class BarState(
    val products: List<Product> = emptyList(),
    val categories: List<BarCategory> = emptyList(),
    val query: String = "",
    val searchOpen: Boolean = false,
    val shiftBlocked: Boolean = false,
    val subBlocked: Boolean = false,
    val cart: Map<String, Int> = emptyMap(),
    val cartPreview: Map<String, List<PriceTake>> = emptyMap(),
    val showCart: Boolean = false,
    val selling: Boolean = false,
) {
    fun countIn(c: BarCategory) = products.count { it.categoryId == c.id }
    /**
     * Unlike countIn, this applies the search query case-insensitively; a blank query keeps every
     * product in the category.
     */
    fun productsIn(c: BarCategory): List<Product> =
        products
            .filter { it.categoryId == c.id }
            .filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
    val orphanProducts: List<Product>
        get() = products.filter { p -> categories.none { it.id == p.categoryId } }
    fun isEmpty() = products.isEmpty()

    /**
     * Cart ids with no matching product are dropped; without a preview, the whole quantity is
     * priced as one take at sellPrice, e.g. qty 3 gives PriceTake(3, sellPrice).
     */
    val cartLines: List<CartLine>
        get() = cart.mapNotNull { (id, qty) ->
            products.firstOrNull { it.id == id }?.let { p ->
                CartLine(
                    product = p,
                    qty = qty,
                    takes = cartPreview[id] ?: listOf(PriceTake(qty, p.sellPrice)),
                )
            }
        }
    val cartCount: Int get() = cartLines.sumOf { it.qty }
    val cartTotal: Long get() = cartLines.sumOf { it.amount }
}
