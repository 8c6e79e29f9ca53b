/*
 * Renders the bar categories destination by placing BarCategoriesScreen inside StockPinGate,
 * titled with strings.categoriesTitle. The gate and the screen each get their own back lambda, and
 * both pop the top of the shared backStack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate
import uz.clubtime.presentation.feature.bar.BarCategoriesScreen

internal class BarCategoriesStockPinContent(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onRootBack = remember(backStack) {
            {
                // The size check keeps the root entry: when backStack holds one key, back does
                // nothing instead of emptying the list.
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
            }
        }
        StockPinGate(title = strings.categoriesTitle, onBack = onRootBack) {
            val onBack = remember(backStack) {
                {
                    if (backStack.size > 1) {
                        backStack.removeAt(backStack.lastIndex)
                    }
                }
            }
            BarCategoriesScreen(onBack = onBack)
        }
    }
}
