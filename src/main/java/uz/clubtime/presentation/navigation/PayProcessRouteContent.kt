/*
 * Renders the payment-processing step for a PayProcessRoute key and forwards every plan and amount
 * field of the key to PayProcessScreen. The back and back-to-root callbacks trim the shared back
 * stack the same way as on the method step and never remove the first entry. The screen runs under
 * its own PanelViewModelOwner, supplied through LocalViewModelStoreOwner. That owner is disposed
 * when this content leaves composition.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation3.runtime.NavKey
import uz.clubtime.desktop.PanelViewModelOwner
import uz.clubtime.presentation.feature.settings.PayProcessScreen

internal class PayProcessRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (PayProcessRoute) -> Unit {
    @Composable
    override fun invoke(key: PayProcessRoute) {
        Opaque {
            // Removes only the top entry and leaves a lone remaining entry in place.
            val onBack = remember(backStack) {
                {
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                    Unit
                }
            }
            val onBackToRoot = remember(backStack) {
                {
                    // With the entries [root, method, process], this removes two and lands on
                    // root.
                    while (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                    Unit
                }
            }
            // Each visit gets its own view models, so a payment is for the plan, promo and amount shown.
            val owner = remember { PanelViewModelOwner() }
            // Disposes the owner when this content leaves composition, so it is released together
            // with this entry instead of being held only by remember.
            DisposableEffect(owner) { onDispose { owner.dispose() } }
            // Only PayProcessScreen and its descendants resolve this owner. The key's finalAmount
            // arrives at the screen as total.
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { PayProcessScreen(
                planCode = key.planCode,
                planName = key.planName,
                lifetime = key.lifetime,
                days = key.days,
                baseAmount = key.baseAmount,
                discount = key.discount,
                total = key.finalAmount,
                promoCode = key.promoCode,
                onBack = onBack,
                onBackToRoot = onBackToRoot) }
        }
    }
}
