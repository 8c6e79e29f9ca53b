package uz.clubtime.domain.model

import kotlinx.datetime.Instant

/**
 * stationId is null when the notification points at no station; isRead starts per instance.
 */
data class AppNotification(
    val id: String,
    val ts: Instant,
    val source: NotificationSource,
    val kind: NotificationKind,
    val title: String,
    val body: String,
    val stationId: String?,
    val isRead: Boolean
)
