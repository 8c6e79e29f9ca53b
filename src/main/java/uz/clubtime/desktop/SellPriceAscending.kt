/*
 * Orders products by selling price, lowest first; ties return zero.
 */
package uz.clubtime.desktop

import uz.clubtime.domain.model.Product

class SellPriceAscending : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(a.sellPrice, b.sellPrice)
}
