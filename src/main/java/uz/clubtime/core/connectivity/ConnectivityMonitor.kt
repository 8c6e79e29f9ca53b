package uz.clubtime.core.connectivity

import kotlinx.coroutines.flow.Flow

/**
 * Reachability signal for the backend, implemented per platform.
 */
interface ConnectivityMonitor {
    /** Emits `true` while online, `false` while offline. */
    fun observe(): Flow<Boolean>
}
