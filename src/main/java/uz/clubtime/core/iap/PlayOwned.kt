/*
 * One owned Play purchase, as PlayBilling.owned passes back in its list.
 */
package uz.clubtime.core.iap

data class PlayOwned(
    val productId: String,
    val token: String,
    val acknowledged: Boolean,
)
