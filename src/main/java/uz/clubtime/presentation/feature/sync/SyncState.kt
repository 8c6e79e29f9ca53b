/*
 * Holds an immutable snapshot of sync status, from which allDone is derived using the pending
 * count and rejected list.
 */
package uz.clubtime.presentation.feature.sync

import uz.clubtime.data.sync.SyncProgress
import uz.clubtime.db.PendingOp
import uz.clubtime.db.RejectedOp

data class SyncState(
    val ops: List<PendingOp> = emptyList(),
    val rejected: List<RejectedOp> = emptyList(),
    val pending: Long = 0,
    val online: Boolean = true,
    val syncing: Boolean = false,
    val lastSyncAt: Long = 0,
    val progress: SyncProgress? = null,
) {
    val rejectedCount get() = rejected.size
    /**
     * True only with zero pending and no rejected entries; the ops list is not checked.
     */
    val allDone get() = pending == 0L && rejectedCount == 0
}
