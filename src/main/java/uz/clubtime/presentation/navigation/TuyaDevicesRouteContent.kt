package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.tuya.TuyaDevicesScreen

/**
 * Tuya qurilmalari sahifasi.
 *
 * Orqaga qaytishda back stack'da bittadan ko'p element bo'lsa, oxirgisi olib tashlanadi.
 */
class TuyaDevicesRouteContent(
    private val backStack: SnapshotStateList<NavKey>,
) : @Composable (TuyaDevicesRoute) -> Unit {
    /**
     * Implements the composable function type so an instance can be registered directly as the
     * content for TuyaDevicesRoute.
     */
    @Composable
    override fun invoke(route: TuyaDevicesRoute) {
        Opaque {
            // The size check keeps the root entry, so back on a single-entry stack does nothing
            // instead of emptying it.
            TuyaDevicesScreen(onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) })
        }
    }
}
