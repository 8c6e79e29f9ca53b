/*
 * Orders products by selling price, highest first, via swapped arguments.
 */
package uz.clubtime.desktop

import uz.clubtime.domain.model.Product

class SellPriceDescending : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.sellPrice, a.sellPrice)
}
