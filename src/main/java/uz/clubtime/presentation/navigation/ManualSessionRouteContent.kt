/*
 * Renders a manual-session route by handing its key and the shared back stack to
 * ManualSessionContent, wrapped in Opaque.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Suppress("FunctionName", "unused")
class ManualSessionRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: ManualSessionRoute) {
        Opaque { ManualSessionContent(key = key, backStack = backStack) }
    }
}
