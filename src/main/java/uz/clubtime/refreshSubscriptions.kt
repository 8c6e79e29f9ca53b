package uz.clubtime

import uz.clubtime.data.billing.SubscriptionManager

/**
 * Any failure from refresh is swallowed, so callers never see an exception.
 */
suspend fun refreshSubscriptions(sandbox: Boolean, subscriptionManager: SubscriptionManager) {
    // Sandbox mode skips the subscription refresh.
    if (!sandbox) {
        runCatching { subscriptionManager.refresh() }
    }
}
