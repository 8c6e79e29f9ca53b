/*
 * Composable navigation entry that takes an EditStationTypeRoute and renders the station-type edit
 * content inside Opaque, sharing the same back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

/** Turni tahrirlash ekrani. */
class EditStationTypeEntry(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (EditStationTypeRoute) -> Unit {

    @Composable
    override fun invoke(key: EditStationTypeRoute) {
        Opaque {
            // EditStationTypeContent(...) returns something callable, and the trailing () invokes
            // it at once, so the content is built from key and backStack each time this body runs.
            EditStationTypeContent(key = key, backStack = backStack)()
        }
    }
}
