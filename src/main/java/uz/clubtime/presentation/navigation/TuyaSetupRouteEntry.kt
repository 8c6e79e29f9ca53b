/*
 * Shows a Tuya setup step by forwarding the route key and back stack to TuyaSetupRouteContent
 * inside Opaque.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

/**
 * Entry content for TuyaSetupRoute, wrapped in [Opaque].
 */
@Composable
internal fun TuyaSetupRouteEntry(
    key: TuyaSetupRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    // The key is passed on unchanged, so its step reaches TuyaSetupScreen as pushed.
    Opaque {
        TuyaSetupRouteContent(key = key, backStack = backStack)
    }
}
