/*
 * Orders products by sell price times stock, largest total value first.
 */
package uz.clubtime.desktop

import uz.clubtime.domain.model.Product

class SellValueDescending : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.sellPrice * b.stock, a.sellPrice * a.stock)
}
