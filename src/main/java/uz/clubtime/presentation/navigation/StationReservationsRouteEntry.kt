/*
 * Shows the reservations screen for the station id in a StationReservationsRoute key; back pops
 * the top entry unless it is the only one, and onOpenEdit pushes whatever route key the screen
 * passes out.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.StationReservationsScreen

internal class StationReservationsRouteEntry(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: StationReservationsRoute) {
        Opaque { val stationId = key.stationId
                StationReservationsScreen(
                    stationId = stationId,
                    onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                    onOpenEdit = { backStack.push(it) },
                )
            }
    }
}
