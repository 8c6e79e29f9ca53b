/*
 * Composable navigation entry for ReservationHistoryRoute that shows the reservation history
 * screen inside Opaque and wires its back action to the shared back stack; the route value itself
 * is never read.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.ReservationHistoryScreen

/** Bronlar tarixi ekrani. */
class ReservationHistoryEntry(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (ReservationHistoryRoute) -> Unit {

    @Composable
    override fun invoke(route: ReservationHistoryRoute) {
        Opaque {
            // Back removes only the top entry and does nothing when a single entry remains, so the
            // root is never popped. Keying remember on backStack keeps one lambda until a
            // different list instance is passed.
            val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
            ReservationHistoryScreen(onBack = onBack)
        }
    }
}
