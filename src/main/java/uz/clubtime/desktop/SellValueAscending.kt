/*
 * Orders products by stock value, sell price times stock, smallest first.
 */
package uz.clubtime.desktop

import uz.clubtime.domain.model.Product

class SellValueAscending : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(a.sellPrice * a.stock, b.sellPrice * b.stock)
}
