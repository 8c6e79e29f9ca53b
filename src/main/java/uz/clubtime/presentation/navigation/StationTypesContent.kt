/*
 * Connects StationTypesScreen to the back stack: back pops one entry, editing pushes a
 * StationTypeRoute for the chosen prefix, and adding pushes NewStationTypeRoute.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.stations.StationTypesScreen

@Composable
internal fun StationTypesContent(backStack: SnapshotStateList<NavKey>) {
    // Pops only while more than one entry remains, so the bottom entry is never removed.
    val pop = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex); Unit } }
    val onPrefix = remember(backStack) { { prefix: String -> backStack.push(StationTypeRoute(prefix)) } }
    val onNew = remember(backStack) { { backStack.push(NewStationTypeRoute) } }
    StationTypesScreen(onBack = pop, onEditPrefix = onPrefix, onAddNew = onNew)
}
