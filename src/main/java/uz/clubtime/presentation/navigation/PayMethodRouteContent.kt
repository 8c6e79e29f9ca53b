/*
 * Renders the payment-method step for a PayMethodRoute key and turns the screen's callbacks into
 * edits of the shared back stack. The screen gets the key's plan code, promo code and discount,
 * and receives key.finalAmount as its base price. When the user proceeds, the chosen plan details
 * go into a PayProcessRoute, which is passed to push together with the same back stack. Back pops
 * one entry and back-to-root pops down to the first entry, so neither one empties the stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.PayMethodScreen

internal class PayMethodRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (PayMethodRoute) -> Unit {
    @Composable
    override fun invoke(key: PayMethodRoute) {
        Opaque {
            // The lambda is remembered per backStack so it keeps the same identity across
            // recompositions. The size check protects the root entry, so with a single entry back
            // does nothing.
            val onBack = remember(backStack) {
                {
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                    // The trailing Unit fixes the lambda's result type as Unit.
                    Unit
                }
            }
            // Keyed on key as well, because the body reads key.planCode. A new route key therefore
            // yields a new callback.
            val onProceed = remember(backStack, key) {
                fun(
                        planName: String,
                        lifetime: Boolean,
                        days: Int,
                        baseAmount: Long,
                        promo: String?,
                        disc: Long,
                        total: Long,
                    ) {
                    // The arguments are positional. Here disc and total come before promo, while
                    // the callback receives promo first, so keep both orders in step when changing
                    // either one.
                    push(
                        backStack,
                        PayProcessRoute(
                            key.planCode,
                            planName,
                            lifetime,
                            days,
                            baseAmount,
                            disc,
                            total,
                            promo))
                }
            }
            val onBackToRoot = remember(backStack) {
                {
                    // Pops until only the root remains. With four entries it removes three, and
                    // with one it removes none.
                    while (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                    Unit
                }
            }
            // For this screen, the key's finalAmount is passed as the base price.
            PayMethodScreen(
                planCode = key.planCode,
                promoCode = key.promoCode,
                discount = key.discount,
                basePriceAmount = key.finalAmount,
                onBack = onBack,
                onProceed = onProceed,
                onBackToRoot = onBackToRoot)
        }
    }
}
