/*
 * Maps a station-type route to its detail screen for the route's prefix, where back pops the
 * shared stack and selecting a prefix pushes its edit route on top.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.EditStationTypeRoute
import uz.clubtime.presentation.navigation.StationTypeRoute

/** Istasyon turi profili (prefix bo‘yicha); tahrirni ochadi. */
internal fun StationTypeEntry(
    backStack: SnapshotStateList<NavKey>,
): @Composable (StationTypeRoute) -> Unit = { key ->
    Opaque {
        val prefix = key.prefix
        // Never pops the last remaining entry.
        val onBack = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        // Pushes the edit route for the prefix the screen passes in, not key.prefix.
        val onSelect = remember(backStack) {
            { p: String -> push(backStack, EditStationTypeRoute(p)) }
        }
        DesktopStationTypeDetailScreen(
            prefix = prefix,
            onBack = onBack,
            onSelect = onSelect,
        )
    }
}
