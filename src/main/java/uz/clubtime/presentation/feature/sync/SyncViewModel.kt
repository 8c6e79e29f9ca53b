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
 * Screen state is rebuilt only from outbox, rejected ops, connectivity and sync status flows;
 * events never set state directly.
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
        // The full list and the count come from separate flows, so pendingCount can briefly
        // disagree with pendingOps.size between emissions.
        collectWhileObserved(outbox.observeAll()) { ops ->
            setState { it.copy(pendingOps = ops) }
        }
        collectWhileObserved(outbox.observeCount()) { count ->
            setState { it.copy(pendingCount = count) }
        }
        collectWhileObserved(rejectedOps.observeAll()) { rejected ->
            setState { it.copy(rejectedOps = rejected) }
        }
        collectWhileObserved(connectivity.observe()) { online ->
            setState { it.copy(online = online) }
        }
        collectWhileObserved(syncStatus.syncing) { syncing ->
            setState { it.copy(syncing = syncing) }
        }
        collectWhileObserved(syncStatus.lastSyncAt) { at ->
            setState { it.copy(lastSyncAt = at) }
        }
        collectWhileObserved(syncStatus.progress) { p ->
            setState { it.copy(progress = p) }
        }
    }

    override fun onEvent(event: SyncEvent) {
        when (event) {
            // Sync work runs on appScope, not the view model's scope, so it keeps going after this
            // screen closes; runCatching drops a sync failure instead of letting it reach
            // appScope's handler.
            SyncEvent.SyncNow -> appScope.launch { runCatching { syncManager.syncNow() } }
            is SyncEvent.RetryRejected -> appScope.launch {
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
