/*
 * Orders products by lowercased name, so letter case is ignored.
 */
package uz.clubtime.desktop

import uz.clubtime.domain.model.Product

class NameAscending : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
