/*
 * Callback that passes the held product's id to the open-product function.
 */
package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.Product

internal class BarProductOpenAction(private val onOpenProduct: (String) -> Unit, private val p: Product) : () -> Unit {
    override fun invoke() { onOpenProduct(p.id) }
}
