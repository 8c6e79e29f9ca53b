/*
 * Maps a reservation-edit route to its screen inside an opaque page, handing the screen the route
 * and a back action.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reservations.ReservationEditScreen
import uz.clubtime.presentation.navigation.ReservationEditRoute

internal fun ReservationEditEntry(
    backStack: SnapshotStateList<NavKey>,
): @Composable (ReservationEditRoute) -> Unit = { key ->
    OpaquePage {
        // Pops only while more than one entry remains, so the root entry is never removed.
        val onBack = remember(backStack) {
            { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
        }
        ReservationEditScreen(route = key, onBack = onBack)
    }
}
