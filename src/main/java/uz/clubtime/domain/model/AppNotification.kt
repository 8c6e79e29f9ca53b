package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/**
 * refId is null when the notification points at no other record; isRead starts per instance.
 */
data class AppNotification(
    val id: String,
    val ts: Instant,
    val source: NotificationSource,
    val kind: NotificationKind,
    val title: String,
    val body: String,
    val refId: String?,
    val isRead: Boolean
)
