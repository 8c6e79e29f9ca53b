/*
 * Mirrors the outbox, rejected operations, connectivity and sync status into one SyncState, and
 * passes user sync actions to the sync manager. The init block subscribes to seven flows through
 * collectWhileObserved, and each one updates a single field by copying the current state. onEvent
 * launches every action in the injected appScope, so each call's lifetime follows that scope
 * rather than this view model.
 */
package uz.clubtime.presentation.feature.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.RejectedOpDataSource
import uz.clubtime.data.sync.SyncManager
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * The data sources are plain constructor parameters, used only in init; syncManager and appScope
 * are kept as fields because onEvent needs them later.
 */
class SyncViewModel(
    outbox: OutboxDataSource,
    rejectedOps: RejectedOpDataSource,
    syncStatus: SyncStatus,
    connectivity: ConnectivityMonitor,
    private val syncManager: SyncManager,
    private val appScope: CoroutineScope,
) : MviViewModel<SyncState, SyncEvent>(SyncState()) {

    init {
        // The full list and the count come from separate flows, so pending can briefly
        // disagree with ops.size between emissions.
        outbox.observeAll().collectWhileObserved { ops ->
            setState { it.copy(ops = ops) }
        }
        outbox.observeCount().collectWhileObserved { count ->
            setState { it.copy(pending = count) }
        }
        rejectedOps.observeAll().collectWhileObserved { rejected ->
            setState { it.copy(rejected = rejected) }
        }
        connectivity.observe().collectWhileObserved { online ->
            setState { it.copy(online = online) }
        }
        syncStatus.syncing.collectWhileObserved { syncing ->
            setState { it.copy(syncing = syncing) }
        }
        syncStatus.lastSyncAt.collectWhileObserved { at ->
            setState { it.copy(lastSyncAt = at) }
        }
        syncStatus.progress.collectWhileObserved { p ->
            setState { it.copy(progress = p) }
        }
    }

    override fun onEvent(event: SyncEvent) {
        when (event) {
            // runCatching swallows any exception from syncNow, so a failed manual sync shows here
            // only through the syncStatus flows.
            SyncEvent.SyncNow -> appScope.launch { runCatching { syncManager.syncNow() } }
            is SyncEvent.RetryRejected -> appScope.launch {
                // Unlike SyncNow, this call and the ones below are not wrapped, so their
                // exceptions go to appScope's own handling.
                syncManager.retryRejected(event.id)
            }
            is SyncEvent.DiscardRejected -> appScope.launch {
                syncManager.discardRejected(event.id)
            }
            SyncEvent.RetryAllRejected -> appScope.launch { syncManager.retryAllRejected() }
            SyncEvent.DiscardAllRejected -> appScope.launch { syncManager.discardAllRejected() }
        }
    }
}
