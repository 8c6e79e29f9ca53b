/*
 * Wraps the NotificationEntity table in typed SQL calls over a SqlDriver. selectRecent and
 * unreadCount return Query objects that run only when executed, while the insert, update and
 * delete methods run at once. After its statement, each write calls notifyQueries with
 * "NotificationEntity", the same table key both reads register, so anyone listening to those
 * queries is told to re-run.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class NotificationEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come newest first, capped at 200. The mapper receives the columns in SELECT order, and
   * refId is the only one read without the non-null assertion, so it alone may arrive as null.
   */
  public fun <T : Any> selectRecent(mapper: (
    id: String,
    ts: Long,
    source: String,
    kind: String,
    title: String,
    body: String,
    refId: String?,
    isRead: Long,
  ) -> T): Query<T> = Query(-1_481_094_483, arrayOf("NotificationEntity"), driver, "NotificationEntity.sq", "selectRecent", "SELECT NotificationEntity.id, NotificationEntity.ts, NotificationEntity.source, NotificationEntity.kind, NotificationEntity.title, NotificationEntity.body, NotificationEntity.refId, NotificationEntity.isRead FROM NotificationEntity ORDER BY ts DESC LIMIT 200") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!
    )
  }

  /**
   * Feeds the mapped columns straight into NotificationEntity in the same order.
   */
  public fun selectRecent(): Query<NotificationEntity> = selectRecent { id, ts, source, kind,
      title, body, refId, isRead ->
    NotificationEntity(
      id,
      ts,
      source,
      kind,
      title,
      body,
      refId,
      isRead
    )
  }

  /**
   * Counts only rows whose isRead is exactly 0, so the 1 written by markAllRead, or any other
   * non-zero value, counts as read.
   */
  public fun unreadCount(): Query<Long> = Query(-1_183_222_870, arrayOf("NotificationEntity"),
      driver, "NotificationEntity.sq", "unreadCount",
      "SELECT count(*) FROM NotificationEntity WHERE isRead = 0") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertNotification(
    id: String,
    ts: Long,
    source: String,
    kind: String,
    title: String,
    body: String,
    refId: String?,
  ) {
    // isRead is fixed at 0 inside the SQL, so only seven values are bound and every inserted
    // notification starts unread.
    driver.execute(1_062_887_930,
        """INSERT INTO NotificationEntity(id, ts, source, kind, title, body, refId, isRead) VALUES (?, ?, ?, ?, ?, ?, ?, 0)""",
        7) {
          bindString(0, id)
          bindLong(1, ts)
          bindString(2, source)
          bindString(3, kind)
          bindString(4, title)
          bindString(5, body)
          bindString(6, refId)
        }
    notifyQueries(1_062_887_930) { emit ->
      emit("NotificationEntity")
    }
  }

  public fun markAllRead() {
    // The WHERE clause touches only unread rows, but listeners are notified even when no row
    // changed.
    driver.execute(-1_930_174_380,
        """UPDATE NotificationEntity SET isRead = 1 WHERE isRead = 0""", 0)
    notifyQueries(-1_930_174_380) { emit ->
      emit("NotificationEntity")
    }
  }

  public fun deleteOlderThan(ts: Long) {
    // The comparison is strict, so a row whose ts equals the cutoff is kept.
    driver.execute(1_571_662_708, """DELETE FROM NotificationEntity WHERE ts < ?""", 1) {
          bindLong(0, ts)
        }
    notifyQueries(1_571_662_708) { emit ->
      emit("NotificationEntity")
    }
  }

  public fun clearAll() {
    driver.execute(-808_868_022, """DELETE FROM NotificationEntity""", 0)
    notifyQueries(-808_868_022) { emit ->
      emit("NotificationEntity")
    }
  }
}
