/*
 * Shows the reservations screen inside OpaquePage, for the station id in the route key. Back
 * removes the top back-stack entry unless only the root remains. Opening an edit passes whatever
 * key the screen supplies to push.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.StationReservationsScreen
import uz.clubtime.presentation.navigation.StationReservationsRoute

class StationReservationsPage(private val backStack: SnapshotStateList<NavKey>) {

    @Composable
    operator fun invoke(key: StationReservationsRoute) {
        OpaquePage {
            StationReservationsScreen(
                stationId = key.stationId,
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                onOpenEdit = { push(backStack, it) },
            )
        }
    }
}
