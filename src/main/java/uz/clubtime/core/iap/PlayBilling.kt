package uz.clubtime.core.iap

/**
 * The Google Play bridge. Subscription ids and one-time product ids are passed
 * as separate lists, and owned purchases come back as [PlayOwned].
 */
interface PlayBilling {
    /** Looks up the store country. */
    fun country(done: (String?) -> Unit)

    /** Localized prices the store reports for the given subscription and one-time products. */
    fun loadProducts(
        subscriptionIds: List<String>,
        oneTimeIds: List<String>,
        done: (List<IapProduct>) -> Unit,
    )

    /** Runs the purchase sheet for one product. */
    fun purchase(
        productId: String,
        subscription: Boolean,
        accountId: String,
        done: (status: String, active: Boolean, expiresAtIso: String?) -> Unit,
    )

    /**
     * The user's current purchases; acknowledged tells which purchases still need acknowledging.
     */
    fun owned(done: (List<PlayOwned>) -> Unit)

    /** Opens the Play plan-management screen. */
    fun manageSubscriptions(productId: String?)

    companion object {
        // A purchase status meaning the payment has not completed yet.
        const val PENDING = "pending"
    }
}
