package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Composable
internal fun NewStationTypeContent(backStack: SnapshotStateList<NavKey>) {
    // Back keeps at least one entry, so this screen cannot empty the stack.
    val pop = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex); Unit } }
    val onPrefix = remember(backStack) {
        // Replace the NewStationTypeRoute entry with the new type's detail
        // route so popping back returns to the list.
        { prefix: String ->
            if (backStack.isNotEmpty()) backStack.removeAt(backStack.lastIndex)
            // The new type's detail replaces the creation screen rather than stacking on it, so
            // back skips the finished form. On an empty stack nothing is removed and the route is
            // only pushed.
            backStack.push(StationTypeRoute(prefix))
            Unit
        }
    }
    NewStationTypeHost(onBack = pop, onCreated = onPrefix)
}
