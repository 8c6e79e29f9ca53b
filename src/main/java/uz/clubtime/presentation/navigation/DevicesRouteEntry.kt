/*
 * Shows the devices destination by passing the back stack to DevicesRouteContent inside Opaque.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

/**
 * Entry content for DevicesRoute, wrapped in [Opaque].
 */
@Composable
internal fun DevicesRouteEntry(
    backStack: SnapshotStateList<NavKey>,
) {
    // This wrapper adds no navigation of its own; DevicesRouteContent handles it.
    Opaque {
        DevicesRouteContent(backStack = backStack)
    }
}
