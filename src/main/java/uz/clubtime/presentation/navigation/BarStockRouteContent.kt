/*
 * Builds the bar stock route: BarStockScreen sits inside a StockPinGate titled strings.modeStock,
 * takes the route's sort as its selected sort, and pushes product, category or single-product
 * routes onto the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings
import uz.clubtime.presentation.components.StockPinGate
import uz.clubtime.presentation.feature.bar.BarStockScreen

class BarStockRouteContent(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(entry: BarStockRoute) = Opaque {
        // Both back handlers pop only while more than one entry remains, so the root route is
        // never removed; with a stack of one, back does nothing.
        StockPinGate(
            title = strings.modeStock,
            onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
        ) {
            BarStockScreen(
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                selectedSortId = entry.sort,
                onOpenProducts = { backStack.push(BarProductsRoute) },
                onOpenCategories = { backStack.push(BarCategoriesRoute) },
                onOpenProduct = { id ->
                    backStack.push(BarProductRoute(id))
                },
            )
        }
    }
}
