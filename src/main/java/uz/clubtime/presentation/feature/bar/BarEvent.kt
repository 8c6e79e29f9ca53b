/*
 * Sealed hierarchy of bar screen actions, so an exhaustive when must handle each search, dialog,
 * cart and checkout case.
 */
package uz.clubtime.presentation.feature.bar

import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Product
import uz.clubtime.presentation.feature.debts.DebtRequest

sealed interface BarEvent {
    data class SetQuery(val query: String) : BarEvent
    data object ToggleSearch : BarEvent
    data object DismissShiftBlocked : BarEvent
    data object DismissSubBlocked : BarEvent
    data class AddToCart(val product: Product) : BarEvent
    data class DecFromCart(val productId: String) : BarEvent
    data object ClearCart : BarEvent
    data object ShowCart : BarEvent
    data object HideCart : BarEvent
    /**
     * The debt defaults to null, so a checkout carries a DebtRequest only when one is passed.
     */
    data class Checkout(val payMethod: PayMethod, val debt: DebtRequest? = null) : BarEvent
}
