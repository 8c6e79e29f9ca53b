/*
 * Renders payment history for a PaymentHistoryRoute entry inside Opaque, passing the shared back
 * stack; the route value is unused.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey

@Composable
internal fun PaymentHistoryRouteEntry(
    it: PaymentHistoryRoute,
    backStack: SnapshotStateList<NavKey>,
) {
    Opaque {
        // PaymentHistoryRouteContent(backStack) returns something callable, and that result is
        // invoked at once with ().
        PaymentHistoryRouteContent(backStack)()
    }
}
