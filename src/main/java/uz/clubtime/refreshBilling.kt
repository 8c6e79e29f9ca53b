/*
 * Refreshes subscriptions whatever the mode, catching and discarding any exception refresh throws.
 */
package uz.clubtime

import uz.clubtime.data.billing.SubscriptionManager

suspend fun refreshBilling(subscriptionManager: SubscriptionManager) {
    runCatching { subscriptionManager.refresh() }
}
