package uz.clubtime.core.iap

/** A store product the app can sell on this platform. */
data class IapProduct(
    /** The store's product id. */
    val id: String,
    /** The store's localized, already-formatted price. */
    val displayPrice: String,
)
