package uz.clubtime.presentation.components

/**
 * Sync state as read by [SyncStatusCard] and [SyncBanner]; rejected defaults to 0, so callers
 * that do not track rejections can leave it out.
 */
data class SyncUiState(
    val pending: Long,
    val online: Boolean,
    val syncing: Boolean,
    val lastSyncAt: Long,
    val rejected: Int = 0,
)
