package uz.clubtime.core.iap

/**
 * A thin cross-store bridge over the stores' client libraries:
 *
 *  - [loadProducts] — the products with the localized price the store reports;
 *  - [purchase] — run the store's purchase sheet for one product;
 *  - [restore] — the product ids the user actively owns right now;
 *  - [manageSubscriptions] — open the store's own screen to manage the plan.
 *
 * [iapPurchases] returns the platform's implementation, or `null` where there is none.
 */
interface IapPurchases {
    /**
     * The result holds only the products the store reports, so it may be shorter than ids or
     * empty.
     */
    fun loadProducts(ids: List<String>, done: (List<IapProduct>) -> Unit)

    /** Buys one product. */
    fun purchase(productId: String, done: (status: String, active: Boolean, expiresAtIso: String?) -> Unit)

    /**
     * Ids owned right now, not past purchases; an empty list means nothing is active.
     */
    fun restore(done: (activeProductIds: List<String>) -> Unit)

    fun manageSubscriptions()
}
