/*
 * Maps a BarStockRoute to the desktop stock screen and passes the route's sort in as the initial
 * sort. Each screen callback becomes a back-stack change. Back removes only the top entry. The
 * all-products, all-categories and single-product callbacks push new routes, and the product route
 * carries the clicked id.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.BarCategoriesRoute
import uz.clubtime.presentation.navigation.BarProductRoute
import uz.clubtime.presentation.navigation.BarProductsRoute
import uz.clubtime.presentation.navigation.BarStockRoute

@Composable
internal fun BarStockRouteContent(
    key: BarStockRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    val sort = key.sort
    DesktopBarStockScreen(
        // the root entry is never popped
        onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
        initialSort = sort,
        onAllProducts = { backStack.push(BarProductsRoute) },
        onAllCategories = { backStack.push(BarCategoriesRoute) },
        onProduct = { id -> backStack.push(BarProductRoute(productId = id)) },
    )
}
