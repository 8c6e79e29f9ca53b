/*
 * Connects TuyaScreen to the shared back stack: back removes the top entry, picking a step pushes
 * TuyaSetupRoute, and opening devices pushes TuyaDevicesRoute.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

import uz.clubtime.presentation.feature.settings.tuya.TuyaScreen

/**
 * Composable content for [TuyaRoute].
 */
@Composable
internal fun TuyaRouteContent(
    backStack: SnapshotStateList<NavKey>,
) {
    val onBack = remember(backStack) {
        {
            // Stops at one entry, so the root is never removed.
            if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
            Unit
        }
    }
    // For example, step 2 becomes TuyaSetupRoute(2), and TuyaSetupRouteContent later reads it back
    // as key.step.
    val onStepSelected = remember(backStack) {
        { step: Int ->
            backStack.push(TuyaSetupRoute(step))
            Unit
        }
    }
    val onOpenDevices = remember(backStack) {
        {
            backStack.push(TuyaDevicesRoute)
            Unit
        }
    }
    TuyaScreen(
        onBack = onBack,
        onStepSelected = onStepSelected,
        onOpenDevices = onOpenDevices,
    )
}
