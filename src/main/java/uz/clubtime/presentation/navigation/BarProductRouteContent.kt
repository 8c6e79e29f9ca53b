/*
 * Renders the single-product destination for a BarProductRoute. Inside Opaque, StockPinGate titled
 * with strings.productsTitle wraps BarProductDetailScreen, which receives key.productId. The gate
 * and the detail screen each get a remembered back lambda that pops the top of the shared
 * backStack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate
import uz.clubtime.presentation.feature.bar.BarProductDetailScreen

internal class BarProductRouteContent(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (BarProductRoute) -> Unit {
    @Composable
    override fun invoke(key: BarProductRoute) {
        Opaque {
            val onBack = remember(backStack) {
                {
                    if (backStack.size > 1) {
                        backStack.removeAt(backStack.lastIndex)
                    }
                }
            }
            StockPinGate(title = strings.productsTitle, onBack = onBack) {
                BarProductDetailScreen(
                    productId = key.productId,
                    onBack = remember(backStack) {
                        {
                            if (backStack.size > 1) {
                                backStack.removeAt(backStack.lastIndex)
                            }
                        }
                    },
                )
            }
        }
    }
}
