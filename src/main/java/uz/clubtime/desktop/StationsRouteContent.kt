package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.ReceiptRoute
import uz.clubtime.presentation.navigation.StationDetailRoute
import uz.clubtime.presentation.navigation.StationsRoute

/**
 * Station and session clicks push detail routes onto the shared back stack. Settings switches tab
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
            onStationClick = { stationId -> backStack.push(StationDetailRoute(stationId)) },
            onSessionClick = { sessionId ->
                backStack.push(ReceiptRoute(sessionId = sessionId, fromStationDetail = false))
            },
            onSettings = { goTab(tabSwitched, currentTab, BottomTab.SETTINGS) },
        )
    }
}
