/*
 * Registers the navigation entry for BarProductsRoute and links BarProductsScreen to the shared
 * back stack. Back pops the top entry, and a product click pushes BarProductRoute with the clicked
 * product's id.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entry
import uz.clubtime.presentation.feature.bar.BarProductsScreen

internal fun EntryProviderScope<NavKey>.barProductsRoute(backStack: SnapshotStateList<NavKey>) {
    entry<BarProductsRoute> {
        BarProductsScreen(
            // Never removes the root entry of the back stack.
            onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
            onProductClick = { id -> backStack.push(BarProductRoute(id)) },
        )
    }
}
