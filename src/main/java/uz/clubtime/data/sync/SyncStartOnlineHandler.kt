/*
 * When called with true, requests a sync and swallows any failure; false does nothing.
 */
package uz.clubtime.data.sync

import kotlinx.coroutines.CoroutineScope

internal class SyncStartOnlineHandler(
    private val scope: CoroutineScope,
    private val manager: SyncManager,
) {
    suspend operator fun invoke(online: Boolean) {
        if (online) runCatching { manager.syncNow() }
    }
}
