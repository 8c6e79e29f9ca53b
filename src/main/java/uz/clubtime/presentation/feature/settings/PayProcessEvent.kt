/*
 * A closed set of five payment-process events. Only Start carries data: a plan code, a lifetime
 * flag, an optional promo code and an optional expected amount.
 */
package uz.clubtime.presentation.feature.settings

sealed interface PayProcessEvent {
    data class Start(
        val planCode: String,
        val lifetime: Boolean,
        val promoCode: String?,
        val expectedAmount: Long? = null,
    ) : PayProcessEvent
    data object Pay : PayProcessEvent
    data object ConsumeUrl : PayProcessEvent
    /** Kutilayotgan orderni bekor qilish. */
    data object CancelPendingOrder : PayProcessEvent
    data object Stop : PayProcessEvent
}
