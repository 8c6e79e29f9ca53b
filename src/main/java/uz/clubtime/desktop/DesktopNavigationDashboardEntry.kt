/*
 * Registers the dashboard destination with a Navigation 3 entry provider and draws it through
 * Opaque, using content built from the shared navigation state.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entry
import uz.clubtime.presentation.navigation.BottomTab
import uz.clubtime.presentation.navigation.DashboardRoute

internal fun EntryProviderScope<NavKey>.desktopNavigationDashboardEntry(
    backStack: SnapshotStateList<NavKey>,
    tabSwitched: MutableState<Boolean>,
    currentTab: MutableState<BottomTab>,
) {
    entry<DashboardRoute> {
        // The caller's backStack and tab state objects are passed straight through, so dashboard
        // actions change that shared state.
        Opaque(DesktopNavigationOpaqueContent(backStack, tabSwitched, currentTab))
    }
}
