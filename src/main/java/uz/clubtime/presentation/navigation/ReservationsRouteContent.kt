/*
 * Shows reservations for a ReservationsRoute inside Opaque, taking the preferred station from the
 * key's stationId; both callbacks act on the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.ReservationsScreen

class ReservationsRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable ((ReservationsRoute) -> Unit) {
    @Composable
    override fun invoke(key: ReservationsRoute) {
        Opaque {
            // Back pops only when more than one key remains; opening a reservation passes its
            // ReservationEditRoute to push with the same stack.
            ReservationsScreen(
                preferredStationId = key.stationId,
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                onOpenReservation = { route: ReservationEditRoute -> push(backStack, route) },
            )
        }
    }
}
