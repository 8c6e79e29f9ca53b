/*
 * Shows one Tuya setup step taken from the route key, and both back and close remove the top
 * back-stack entry.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.settings.tuya.TuyaSetupScreen

/**
 * Composable content for [TuyaSetupRoute].
 */
@Composable
internal fun TuyaSetupRouteContent(
    key: TuyaSetupRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    // This is the step chosen in TuyaRouteContent, carried through TuyaSetupRoute.
    val step = key.step
    val onBack = remember(backStack) {
        {
            if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            Unit
        }
    }
    // Identical to onBack: it removes only the top entry and never the last one left.
    val onClose = remember(backStack) {
        {
            if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            Unit
        }
    }
    TuyaSetupScreen(
        step = step,
        onBack = onBack,
        onClose = onClose,
    )
}
