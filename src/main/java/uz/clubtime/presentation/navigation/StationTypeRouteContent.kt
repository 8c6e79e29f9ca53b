/*
 * Renders a station-type detail route inside Opaque. StationTypeDetailScreen gets the route's
 * prefix, a guarded back callback, and an edit callback, and both callbacks act on the shared back
 * stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.stations.StationTypeDetailScreen

@Suppress("FunctionName", "unused")
class StationTypeRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: StationTypeRoute) {
        Opaque {
            val prefix = key.prefix
            val onBack = remember(backStack) {
                { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
            }
            // Pushes an EditStationTypeRoute for the chosen prefix above this screen. On rename,
            // EditStationTypeContent pops it and replaces this route with one for the new prefix.
            val onEdit = remember(backStack) {
                { p: String -> backStack.push(EditStationTypeRoute(prefix = p)) }
            }
            StationTypeDetailScreen(
                prefix = prefix, onBack = onBack, onEdit = onEdit,
            )
        }
    }
}
