/*
 * Starts the sync manager and reservations only when not in sandbox mode.
 */
package uz.clubtime

import kotlinx.coroutines.CoroutineScope
import uz.clubtime.data.reservations.ReservationRepository
import uz.clubtime.data.sync.SyncManager

/** Boot-time data engine: start only outside the sandbox. */
suspend fun CoroutineScope.startSyncIfLive(
    sandbox: Boolean,
    syncManager: SyncManager,
    scope: CoroutineScope,
    reservations: ReservationRepository,
) {
    if (!sandbox) {
        // Sync runs in the passed scope, not in the receiver scope.
        syncManager.start(scope)
        reservations.start()
    }
}
