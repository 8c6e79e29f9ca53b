/*
 * Shows the Tuya destination by passing the back stack to TuyaRouteContent inside Opaque.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

/**
 * Entry content for TuyaRoute, wrapped in [Opaque].
 */
@Composable
internal fun TuyaRouteEntry(
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        TuyaRouteContent(backStack = backStack)
    }
}
