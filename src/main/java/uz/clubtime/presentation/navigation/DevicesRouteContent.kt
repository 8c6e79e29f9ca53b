/*
 * Shows DevicesScreen with a back action that removes the top entry from the shared back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.settings.DevicesScreen

/**
 * Composable content for [DevicesRoute].
 */
@Composable
internal fun DevicesRouteContent(
    backStack: SnapshotStateList<NavKey>,
) {
    // Keyed on backStack, so the lambda is rebuilt only when a different list is passed in.
    val onBack = remember(backStack) {
        {
            // The size check keeps the last entry, so pressing back on a one-entry stack does
            // nothing.
            if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            Unit
        }
    }
    DevicesScreen(onBack = onBack)
}
