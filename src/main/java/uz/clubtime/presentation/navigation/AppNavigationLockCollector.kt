package uz.clubtime.presentation.navigation

import kotlinx.coroutines.flow.FlowCollector
import uz.clubtime.core.util.PinKind

/** Re-locks the stock PIN whenever [inside] turns false. */
internal object AppNavigationLockCollector : FlowCollector<Boolean> {
    override suspend fun emit(inside: Boolean) {
        // A true value never unlocks; only leaving clears the flag, so re-entry needs the PIN
        // again.
        if (!inside) {
            PinKind.STOCK.unlocked = false
        }
    }
}
