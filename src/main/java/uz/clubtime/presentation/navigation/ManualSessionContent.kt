/*
 * Shows ManualSessionScreen for a ManualSessionRoute, passing along the route's station id and a
 * back handler.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.stations.ManualSessionScreen

@Composable
internal fun ManualSessionContent(
    key: ManualSessionRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    val stationId = key.stationId
    // Remembered per backStack list; it removes the top entry only when more than one remains, so
    // back on the last entry does nothing.
    val pop = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex); Unit } }
    ManualSessionScreen(
        stationId = stationId,
        onBack = pop,
    )
}
