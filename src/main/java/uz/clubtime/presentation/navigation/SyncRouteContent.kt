/*
 * Shows SyncScreen for this route with two actions on the shared back stack: one removes the top
 * key, the other passes RejectedOpsRoute to push.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.sync.SyncScreen

internal class SyncRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (SyncRoute) -> Unit {
    @Composable
    override fun invoke(it: SyncRoute) =
        Opaque {
            // With one entry left, back does nothing: a stack of size 1 stays unchanged.
            val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
            // Keyed on backStack, so recompositions reuse this lambda until a different list
            // instance is passed in.
            val onRejectedOps = remember(backStack) { { backStack.push(RejectedOpsRoute) } }
            SyncScreen(onBack, onRejectedOps)
        }
}
