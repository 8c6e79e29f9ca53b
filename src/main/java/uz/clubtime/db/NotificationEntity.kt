/*
 * Immutable data class for one notification row; refId may be null, isRead is a Long.
 */
package uz.clubtime.db

public data class NotificationEntity(
  public val id: String,
  public val ts: Long,
  public val source: String,
  public val kind: String,
  public val title: String,
  public val body: String,
  public val refId: String?,
  public val isRead: Long,
)
