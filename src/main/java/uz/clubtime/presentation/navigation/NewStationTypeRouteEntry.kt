/*
 * Renders the new-station-type flow for a NewStationTypeRoute entry inside Opaque, handing it the
 * shared back stack; the route value itself is unused.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Composable
internal fun NewStationTypeRouteEntry(
    it: NewStationTypeRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        NewStationTypeContent(backStack)
    }
}
