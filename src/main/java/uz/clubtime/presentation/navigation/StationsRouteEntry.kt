/*
 * Wires the stations screen into navigation: the station, station-type, new-type and reservation
 * actions add routes to the shared back stack, while the dashboard and settings actions change
 * tabs through goTab using the two shared MutableState holders. The route argument is not read,
 * and every handler is remembered so recompositions pass the same lambdas.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.stations.StationsScreen

/**
 * Stansiyalar ekrani. Dashboard va Sozlamalar tablariga, stansiya turlari, yangi tur
 * va bronlar ekranlariga o'tish shu yerda beriladi.
 */
internal class StationsRouteEntry(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitchedState: MutableState<Boolean>,
    private val currentTabState: MutableState<BottomTab>,
) {
    @Composable
    fun invoke(route: StationsRoute) {
        Opaque {
            val onStationClick = remember(backStack) {
                { stationId: String -> backStack.push(StationFokusRoute(stationId)) }
            }
            // Unlike the back-stack handlers, this has no key, so the first captured state holders
            // stay in use while this call stays in the composition.
            val onDashboard = remember {
                { goTab(tabSwitchedState, currentTabState, BottomTab.DASHBOARD) }
            }
            val onSettings = remember {
                { goTab(tabSwitchedState, currentTabState, BottomTab.SETTINGS) }
            }
            val onStationTypes = remember(backStack) {
                { backStack.push(StationTypesRoute) }
            }
            val onNewStationType = remember(backStack) {
                { backStack.push(NewStationTypeRoute) }
            }
            val onReservations = remember(backStack) {
                { backStack.push(ReservationsRoute()) }
            }
            // Arguments are positional, so this order must match the StationsScreen parameter
            // order.
            StationsScreen(
                onStationClick,
                onDashboard,
                onSettings,
                onStationTypes,
                onNewStationType,
                onReservations,
            )
        }
    }
}
