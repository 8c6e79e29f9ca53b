/*
 * Composable navigation entry for StationFokusRoute that builds every callback StationFokusScreen
 * needs and renders the screen inside Opaque. Forward actions hand new routes to push on the
 * shared back stack, and back pops that stack. The dashboard and settings actions go through goTab
 * with the two MutableState holders this class receives, so any other code reading those states
 * sees the tab change.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.stations.StationFokusScreen

/** Station Fokus ekrani; lambda-larni bu yerda yig'amiz. */
class StationFokusEntry(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
) : @Composable (StationFokusRoute) -> Unit {

    @Composable
    override fun invoke(key: StationFokusRoute) {
        Opaque {
            // Only stationId is taken from the key; the forward callbacks receive their station id
            // as an argument rather than capturing this value.
            val stationId = key.stationId
            val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
            // Each forward callback is remembered per backStack instance and turns its argument
            // into a route for push; for example, station id "A1" becomes
            // ManualSessionRoute("A1").
            val onManualSession = remember(backStack) { { stationId: String -> backStack.push(ManualSessionRoute(stationId)) } }
            val onEditReservation = remember(backStack) { { route: ReservationEditRoute -> backStack.push(route) } }
            val onReservations = remember(backStack) { { stationId: String -> backStack.push(StationReservationsRoute(stationId)) } }
            // These two are remembered without a key, so the first lambda created is kept for as
            // long as this call stays in the composition.
            val onDashboard = remember { { goTab(tabSwitched, currentTab, BottomTab.DASHBOARD) } }
            val onSettings = remember { { goTab(tabSwitched, currentTab, BottomTab.SETTINGS) } }

            StationFokusScreen(
                stationId = stationId,
                onBack = onBack,
                onManualSession = onManualSession,
                onEditReservation = onEditReservation,
                onReservations = onReservations,
                onDashboard = onDashboard,
                onSettings = onSettings,
            )
        }
    }
}
