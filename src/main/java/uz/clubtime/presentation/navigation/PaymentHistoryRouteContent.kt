/*
 * Renders the payment history screen. Its back callback pops one entry while keeping the root, and
 * its manage-cards callback pushes MyCardsRoute onto the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.PaymentHistoryScreen

internal class PaymentHistoryRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onBack = remember(backStack) {
            {
                if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                Unit
            }
        }
        // Remembered per backStack. The trailing Unit discards push's result, so the callback has
        // the type () -> Unit.
        val onMyCards = remember(backStack) { { push(backStack, MyCardsRoute); Unit } }
        PaymentHistoryScreen(onBack = onBack, onManageCards = onMyCards)
    }
}
