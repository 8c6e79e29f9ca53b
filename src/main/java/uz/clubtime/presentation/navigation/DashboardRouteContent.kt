/*
 * Registers the DashboardRoute entry and turns each DashboardScreen callback into navigation. Most
 * callbacks push a new route onto the shared back stack. The bar and settings callbacks change
 * tabs instead of adding entries.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entry
import uz.clubtime.presentation.feature.dashboard.DashboardScreen

/**
 * The caller shares the tabSwitched and currentTab state with this function. The settings callback
 * writes currentTab directly, while the bar callback passes both states to goTab along with
 * BottomTab.BAR.
 */
internal fun EntryProviderScope<NavKey>.dashboardRoute(
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
) {
    entry<DashboardRoute> {
        Opaque {
        DashboardScreen(
            onStationClick = { stationId -> backStack.push(StationFokusRoute(stationId)) },
            onBarClick = { goTab(tabSwitched, currentTab, BottomTab.BAR) },
            onNewStationClick = { backStack.push(NewStationTypeRoute) },
            onSettingsClick = { currentTab.value = BottomTab.SETTINGS },
            onLowStockClick = { backStack.push(BarStockRoute(sort = "LOW")) },
            onNotificationsClick = { backStack.push(NotificationsRoute) },
            onSyncClick = { backStack.push(SyncRoute) },
            onReservationsClick = { backStack.push(ReservationsRoute()) },
            onExpensesClick = { backStack.push(ExpensesRoute) },
            onDebtorsClick = { backStack.push(DebtorsRoute) },
        )
        }
    }
}
