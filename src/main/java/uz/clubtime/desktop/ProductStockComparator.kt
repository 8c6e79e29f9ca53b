/*
 * Orders products by ascending stock using compareValues.
 */
package uz.clubtime.desktop

import kotlin.comparisons.compareValues
import uz.clubtime.domain.model.Product

class ProductStockComparator<T> : Comparator<Product> {
    /**
     * Negative when a has less stock, zero when equal, positive otherwise.
     */
    override fun compare(a: Product, b: Product): Int = compareValues(a.stock, b.stock)
}
