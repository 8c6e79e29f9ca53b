/*
 * Orders products by quantity in stock, largest amount first.
 */
package uz.clubtime.desktop

import uz.clubtime.domain.model.Product

class StockDescending : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.stock, a.stock)
}
