/*
 * Renders a reservation-edit route inside Opaque, giving ReservationEditScreen the route key and a
 * back callback that pops the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.reservations.ReservationEditScreen

@Suppress("FunctionName", "unused")
class ReservationEditRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: ReservationEditRoute) {
        Opaque {
            val route = key
            // Rebuilt only when the back-stack instance changes. The size check keeps the last
            // entry from being popped.
            val onBack = remember(backStack) {
                { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
            }
            ReservationEditScreen(route = route, onBack = onBack)
        }
    }
}
