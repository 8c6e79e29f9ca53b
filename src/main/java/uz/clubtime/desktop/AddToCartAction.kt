/*
 * Turns a cart line into a no-argument callback that sends an add-to-cart event for its product.
 */
package uz.clubtime.desktop

import uz.clubtime.presentation.feature.bar.BarEvent
import uz.clubtime.presentation.feature.bar.CartLine

private class AddToCartAction(
    val onEvent: (BarEvent) -> Unit,
    val line: CartLine,
) : Function0<Unit> {
    /**
     * Passes the whole product, whereas the decrement action passes only its id.
     */
    override fun invoke() = onEvent(BarEvent.AddToCart(line.product))
}
