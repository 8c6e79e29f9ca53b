/*
 * Turns a cart line into a no-argument callback that sends a decrement event for its product.
 */
package uz.clubtime.desktop

import uz.clubtime.presentation.feature.bar.BarEvent
import uz.clubtime.presentation.feature.bar.CartLine

private class DecFromCartAction(
    val onEvent: (BarEvent) -> Unit,
    val line: CartLine,
) : Function0<Unit> {
    /**
     * Identifies the product by id alone.
     */
    override fun invoke() = onEvent(BarEvent.DecFromCart(line.product.id))
}
