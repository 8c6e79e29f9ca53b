/*
 * Renders the station type list for a StationTypesRoute entry inside Opaque, passing the shared
 * back stack; the route value is unused.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Composable
internal fun StationTypesRouteEntry(
    it: StationTypesRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        StationTypesContent(backStack)
    }
}
