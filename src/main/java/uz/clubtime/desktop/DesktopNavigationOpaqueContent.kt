/*
 * Produces the desktop dashboard body by turning each dashboard action into a navigation step.
 * Most actions push a route onto the shared back stack. The bar tab action does not push; it calls
 * goTab with the tab state.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.navigation.BarStockRoute
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.DebtorsRoute
import uz.clubtime.presentation.navigation.ExpensesRoute
import uz.clubtime.presentation.navigation.NewStationTypeRoute
import uz.clubtime.presentation.navigation.NotificationsRoute
import uz.clubtime.presentation.navigation.ReservationsRoute
import uz.clubtime.presentation.navigation.StationFokusRoute
import uz.clubtime.presentation.navigation.SyncRoute

/**
 * The remember calls run inside the returned lambda, so they belong to whichever composition
 * invokes it. Keying them on backStack rebuilds the push callbacks only when a different list is
 * supplied. onBarTab has no key, so it keeps the tabSwitched and currentTab objects from its first
 * composition. BarStockRoute always gets the fixed argument "LOW". ReservationsRoute is built anew
 * on each click with its default arguments.
 */
@Composable
internal fun DesktopNavigationOpaqueContent(
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
): @Composable () -> Unit = {
    val onStationSelected = remember(backStack) { { id: String -> push(backStack, StationFokusRoute(id)) } }
    val onBarTab = remember { { goTab(tabSwitched, currentTab, BottomTab.BAR) } }
    val onNewStation = remember(backStack) { { push(backStack, NewStationTypeRoute) } }
    val onBarStock = remember(backStack) { { push(backStack, BarStockRoute("LOW")) } }
    val onNotifications = remember(backStack) { { push(backStack, NotificationsRoute) } }
    val onSync = remember(backStack) { { push(backStack, SyncRoute) } }
    val onReservations = remember(backStack) { { push(backStack, ReservationsRoute()) } }
    val onExpenses = remember(backStack) { { push(backStack, ExpensesRoute) } }
    val onDebtors = remember(backStack) { { push(backStack, DebtorsRoute) } }
    DesktopDashboardScreen(
        onStationSelected = onStationSelected,
        onBarTabClick = onBarTab,
        onNewStation = onNewStation,
        onBarStockClick = onBarStock,
        onNotifications = onNotifications,
        onSync = onSync,
        onReservations = onReservations,
        onExpenses = onExpenses,
        onDebtors = onDebtors,
    )
}
