/*
 * Shows the desktop bar screen for a BarRoute and wires its three callbacks to navigation. The
 * stock callback pushes a fresh BarStockRoute onto the shared back stack. The dashboard and
 * settings callbacks do not push; they switch tab through goTab using the tabSwitched and
 * currentTab state.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.BarRoute
import uz.clubtime.presentation.navigation.BarStockRoute
import uz.clubtime.presentation.navigation.BottomTab

@Composable
internal fun BarRouteContent(
    route: BarRoute,
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
) {
    Opaque {
        DesktopBarScreen(
            onStock = { backStack.push(BarStockRoute()) },
            onDashboard = { goTab(tabSwitched, currentTab, BottomTab.DASHBOARD) },
            onSettings = { goTab(tabSwitched, currentTab, BottomTab.SETTINGS) },
        )
    }
}
