/*
 * Renders the paywall sheet for a PaywallRoute key, seeding it with the key's promo code, and
 * turns each sheet callback into a change on the shared back stack: back pops the top entry, other
 * actions push new route keys.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.PaywallSheet

internal class PaywallRouteEntry(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: PaywallRoute) {
        Opaque { val promo = key.promo
                // Back removes the last entry only while another stays below it, so with a single
                // entry it does nothing and the root screen is never popped.
                PaywallSheet(
                    onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                    initialPromoCode = promo,
                    onPlanSelected = { planCode, promoCode, discount, finalAmount ->
                        backStack.push(
                            PayMethodRoute(
                                planCode,
                                promoCode,
                                discount,
                                finalAmount,
                            ),
                        )
                    },
                    onPaymentHistory = { backStack.push(PaymentHistoryRoute) },
                    onAutopay = { planCode, promoCode -> backStack.push(AutopayCardsRoute(planCode, promoCode)) },
                    onMyCards = { backStack.push(MyCardsRoute) },
                )
            }
    }
}
