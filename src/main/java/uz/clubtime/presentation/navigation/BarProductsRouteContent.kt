/*
 * Renders the product list destination. Inside Opaque, StockPinGate titled with
 * strings.productsTitle wraps BarProductsScreen, and one remembered back lambda serves both the
 * gate and the screen.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import uz.clubtime.presentation.feature.bar.BarProductsScreen
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate

internal class BarProductsRouteContent(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (BarProductsRoute) -> Unit {
    @Composable
    override fun invoke(route: BarProductsRoute) {
        Opaque {
            // Pops the top entry but never the root one.
            val onBack = remember(backStack) {
                {
                    if (backStack.size > 1) {
                        backStack.removeAt(backStack.lastIndex)
                    }
                }
            }
            StockPinGate(title = strings.productsTitle, onBack = onBack) {
                // A product click hands BarProductRoute(id) to backStack.push. That is the same
                // route type whose content BarProductRouteContent renders, so the list leads to
                // the detail view.
                BarProductsScreen(onBack = onBack, onProductClick = { id -> backStack.push(BarProductRoute(id)) })
            }
        }
    }
}
