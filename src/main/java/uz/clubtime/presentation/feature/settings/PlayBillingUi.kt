package uz.clubtime.presentation.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import uz.clubtime.core.iap.PlayBilling
import uz.clubtime.core.iap.playBilling

const val PLAY_SUBSCRIPTIONS_URL =
    "https://play.google.com/store/account/subscriptions?package=uz.clubtime"

/**
 * UI glue for Google Play Billing.
 *
 * Wires the native bridge into [BillingViewModel]: loads the localized Play prices,
 * reports the billing country and confirms purchases that are not acknowledged yet.
 */
@Composable
fun rememberPlayBilling(vm: BillingViewModel, state: BillingState): PlayBilling? {
    // Remembered once per composition; a null bridge leaves every Play step skipped.
    val play = remember { playBilling() }

    // Re-keyed when the Play-store flag or the plan list changes.
    LaunchedEffect(play, state.googlePlay, state.plans) {
        val billing = play ?: return@LaunchedEffect
        // Without Play or plans there is nothing to price or confirm, so country and owned
        // purchases are not queried either.
        if (!state.googlePlay || state.plans.isEmpty()) return@LaunchedEffect

        // Localized store pricing; lifetime plans are one-time products.
        val subs = state.plans.filter { !it.isLifetime }.mapNotNull { it.googleProductId }
        val once = state.plans.filter { it.isLifetime }.mapNotNull { it.googleProductId }
        // Plans lacking a Play product id are dropped; if none remain, no store query is made.
        if (subs.isEmpty() && once.isEmpty()) return@LaunchedEffect
        billing.loadProducts(subs, once) { products ->
            if (products.isNotEmpty()) {
                // An empty result keeps whatever prices were set before.
                vm.onEvent(BillingEvent.SetPlayPrices(products.associate { it.id to it.displayPrice }))
            }
        }

        // Billing country.
        billing.country { vm.onEvent(BillingEvent.SetPlayCountry(it)) }

        // Confirm owned purchases that are not acknowledged yet.
        billing.owned { purchases ->
            purchases.filter { !it.acknowledged }.forEach { p ->
                vm.onEvent(BillingEvent.ConfirmGoogle(p.productId, p.token, true))
            }
        }
    }

    return play
}
