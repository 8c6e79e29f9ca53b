/*
 * Shows RejectedOpsScreen for this route and gives it a back action that works on the back stack
 * passed to the constructor.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.sync.RejectedOpsScreen

internal class RejectedOpsRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (RejectedOpsRoute) -> Unit {
    @Composable
    override fun invoke(it: RejectedOpsRoute) =
        Opaque {
            // Back removes the top key only while more than one key remains, so the last entry is
            // never popped.
            val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
            RejectedOpsScreen(onBack)
        }
}
