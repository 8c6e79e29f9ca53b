/*
 * Renders the bar categories route by passing the shared strings and back stack to its content.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.core.i18n.Strings

/**
 * Entry for [BarCategoriesRoute].
 */
internal class BarCategoriesEntry(
    private val strings: Strings,
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(it: BarCategoriesRoute) = Opaque {
        // The content object is built, then invoked immediately by the trailing ().
        BarCategoriesStockPinContent(strings = strings, backStack = backStack)()
    }
}
