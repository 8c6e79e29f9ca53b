/*
 * Orders products by cost price, highest first, via swapped arguments.
 */
package uz.clubtime.desktop

import uz.clubtime.domain.model.Product

class CostPriceDescending : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.costPrice, a.costPrice)
}
