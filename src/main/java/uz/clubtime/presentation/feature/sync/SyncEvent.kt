/*
 * Lists the sync screen's actions: sync now, or retry or discard one rejected operation by id, or
 * all of them.
 */
package uz.clubtime.presentation.feature.sync

sealed interface SyncEvent {
    data object SyncNow : SyncEvent
    data class RetryRejected(val id: Long) : SyncEvent
    data class DiscardRejected(val id: Long) : SyncEvent
    data object RetryAllRejected : SyncEvent
    data object DiscardAllRejected : SyncEvent
}
