/*
 * Shows the contact destination by immediately invoking, inside Opaque, whatever ContactContent
 * returns for the back stack.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

/**
 * Entry content for ContactRoute, wrapped in [Opaque].
 */
@Composable
internal fun ContactRouteEntry(
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        ContactContent(backStack = backStack)()
    }
}
