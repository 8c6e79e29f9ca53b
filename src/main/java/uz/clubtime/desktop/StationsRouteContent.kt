package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.StationFokusRoute
import uz.clubtime.presentation.navigation.StationsRoute

/**
 * Station clicks push the fokus route onto the shared back stack. Settings switches tab
 * through goTab instead of pushing.
 */
@Composable
internal fun StationsRouteContent(
    route: StationsRoute,
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
) {
    // The route parameter is not read; the screen takes all its inputs from callbacks.
    Opaque {
        DesktopStationsScreen(
            onOpenFokus = { stationId -> backStack.push(StationFokusRoute(stationId)) },
            onOpenSubscription = { goTab(tabSwitched, currentTab, BottomTab.SETTINGS) },
        )
    }
}
