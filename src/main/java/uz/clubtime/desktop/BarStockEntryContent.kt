/*
 * Wraps BarStockRouteContent in a StockPinGate titled with strings.modeStock, passing on the route
 * key and shared back stack; the gate's back action pops the top entry of that same stack.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate
import uz.clubtime.presentation.navigation.BarStockRoute

internal class BarStockEntryContent(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: BarStockRoute) = Opaque {
        StockPinGate(
            title = strings.modeStock,
            onBack = remember(backStack) {
                {
                    // The size check keeps the root entry: with one entry left, back does nothing,
                    // so the stack never empties.
                    if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
                }
            },
        ) {
            BarStockRouteContent(key = key, backStack = backStack)
        }
    }
}
