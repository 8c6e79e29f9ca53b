/*
 * Builds the bar route's screen: opening stock pushes a BarStockRoute onto the shared back stack,
 * while dashboard and settings go through goTab with the shared tabSwitched and currentTab states.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.bar.BarScreen

class BarRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
    private val tabSwitched: MutableState<Boolean>,
    private val currentTab: MutableState<BottomTab>,
) {
    @Composable
    operator fun invoke(entry: BarRoute) = Opaque {
        // These callbacks are remembered so BarScreen gets the same lambdas across recompositions;
        // the tab ones take no key because their states are fixed fields.
        val onOpenStock = remember(backStack) { { backStack.push(BarStockRoute()) } }
        val onOpenDashboard = remember { { tabSwitched.goTab(currentTab, BottomTab.DASHBOARD) } }
        val onOpenSettings = remember { { tabSwitched.goTab(currentTab, BottomTab.SETTINGS) } }
        BarScreen(onOpenStock, onOpenDashboard, onOpenSettings)
    }
}
