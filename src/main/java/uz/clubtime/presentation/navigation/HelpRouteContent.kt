/*
 * Shows the help screen for a HelpRoute, wrapped in Opaque; back pops the top key of the shared
 * stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.HelpScreen

class HelpRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable ((HelpRoute) -> Unit) {
    @Composable
    override fun invoke(key: HelpRoute) {
        Opaque {
            // The route key is not read; a stack of size one is left intact.
            HelpScreen(onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) })
        }
    }
}
