package uz.clubtime.core.connectivity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Desktop implementation: reports online, unless diagnostics are enabled
 * with `-Dclubtime.diag=1`, in which case `-Dclubtime.diagOnline=1`
 * decides whether online is reported.
 */
class DesktopConnectivityMonitor : ConnectivityMonitor {
    /**
     * Properties are read on each call, so a later call sees changed values; the returned flow
     * emits once and completes without tracking changes.
     */
    override fun observe(): Flow<Boolean> {
        val diag = System.getProperty("clubtime.diag") == "1"
        if (diag) {
            // Any value other than "1", including an absent property, reports offline.
            val forced = System.getProperty("clubtime.diagOnline") == "1"
            return flowOf(forced)
        }
        return flowOf(true)
    }
}
