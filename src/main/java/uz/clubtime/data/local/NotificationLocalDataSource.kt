package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.db.NotificationEntity
import uz.clubtime.db.NotificationEntityQueries
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.AppNotification
import uz.clubtime.domain.model.NotificationKind
import uz.clubtime.domain.model.NotificationSource

/** In-app notification log (newest 200 shown); timestamps are epoch milliseconds. */
class NotificationLocalDataSource(private val db: TimeClubDb) {
    private val q: NotificationEntityQueries get() = db.notificationEntityQueries

    fun observe(): Flow<List<AppNotification>> =
        q.selectRecent().asFlow().mapToList(Dispatchers.Default).map { rows -> rows.map { it.toDomain() } }

    suspend fun record(n: AppNotification) = withContext(Dispatchers.Default) {
        val (id, at, source, kind, title, body, refId) = n
        q.insertNotification(id, at.toEpochMilliseconds(), source.name, kind.name, title, body, refId)
    }

    suspend fun markAllRead() = withContext(Dispatchers.Default) { q.markAllRead() }

    /** Drops entries older than [KEEP_DAYS] days. */
    suspend fun purgeOld() = withContext(Dispatchers.Default) {
        q.deleteOlderThan(Clock.System.now().toEpochMilliseconds() - KEEP_DAYS * 24 * 3600 * 1000L)
    }

    /** Unknown source or kind names fall back to APP and INFO. */
    private fun NotificationEntity.toDomain() = AppNotification(
        id, Instant.fromEpochMilliseconds(ts),
        runCatching { NotificationSource.valueOf(source) }.getOrDefault(NotificationSource.APP),
        runCatching { NotificationKind.valueOf(kind) }.getOrDefault(NotificationKind.INFO),
        title, body, refId, isRead != 0L,
    )

    private companion object {
        const val KEEP_DAYS = 30L
    }
}
