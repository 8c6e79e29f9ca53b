/*
 * Wires the notifications screen into a SnapshotStateList back stack: a station click adds a
 * StationFokusRoute carrying the clicked id, and the back action edits the same list. The route
 * argument is not read.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.notifications.NotificationsScreen

/**
 * Bildirishnomalar ekrani. Orqaga — backStack'dan oxirgi marshrutni olib tashlaydi
 * (yagona marshrut qolsa, hech narsa qilmaydi).
 */
internal class NotificationsRouteEntry(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    fun invoke(route: NotificationsRoute) {
        Opaque {
            // Keyed on backStack, so a different list instance yields fresh lambdas while
            // recompositions reuse the same ones.
            val onStationClick = remember(backStack) {
                { stationId: String -> backStack.push(StationFokusRoute(stationId)) }
            }
            val onBack = remember(backStack) {
                {
                    if (backStack.size > 1) {
                        backStack.removeAt(backStack.lastIndex)
                    }
                }
            }
            NotificationsScreen(onStationClick, onBack)
        }
    }
}
