/*
 * Shows the shifts screen inside Opaque for a ShiftsRoute key, whose fields are never read; back
 * pops the shared stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.reports.ShiftsScreen

class ShiftsRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable ((ShiftsRoute) -> Unit) {
    @Composable
    override fun invoke(key: ShiftsRoute) {
        Opaque {
            // With a single key left, back does nothing, so the stack never becomes empty.
            ShiftsScreen(
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
            )
        }
    }
}
