/*
 * Stores and reads rejected queue operations in the RejectedOp table, mapping rows into RejectedOp
 * newest-first by rejectedAt. Insert, deleteById, trim and clearAll each run one statement and
 * then notify listeners of the RejectedOp table so that observing Query objects refresh. trim
 * keeps the log bounded while leaving rows of the seven listed types untouched.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class RejectedOpQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * httpCode at index 6 is the only column read without !!, so it stays null for rows stored
   * without an HTTP code. A NULL in any other column throws.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    type: String,
    payload: String,
    createdAt: Long,
    rejectedAt: Long,
    reason: String,
    httpCode: Long?,
    uid: String,
  ) -> T): Query<T> = Query(-2_035_237_410, arrayOf("RejectedOp"), driver, "RejectedOp.sq",
      "selectAll", """
  |SELECT RejectedOp.id, RejectedOp.type, RejectedOp.payload, RejectedOp.createdAt, RejectedOp.rejectedAt, RejectedOp.reason, RejectedOp.httpCode, RejectedOp.uid FROM RejectedOp ORDER BY rejectedAt DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6),
      cursor.getString(7)!!
    )
  }

  public fun selectAll(): Query<RejectedOp> = selectAll { id, type, payload, createdAt, rejectedAt,
      reason, httpCode, uid ->
    RejectedOp(
      id,
      type,
      payload,
      createdAt,
      rejectedAt,
      reason,
      httpCode,
      uid
    )
  }

  public fun count(): Query<Long> = Query(1_504_544_872, arrayOf("RejectedOp"), driver,
      "RejectedOp.sq", "count", "SELECT count(*) FROM RejectedOp") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    type: String,
    payload: String,
    createdAt: Long,
    rejectedAt: Long,
    reason: String,
    httpCode: Long?,
    uid: String,
  ) {
    // id is absent from the column list, so the database supplies it. bindLong binds SQL NULL when
    // httpCode is null.
    driver.execute(-432966016, """
        |INSERT INTO RejectedOp(type, payload, createdAt, rejectedAt, reason, httpCode, uid)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, type)
          bindString(1, payload)
          bindLong(2, createdAt)
          bindLong(3, rejectedAt)
          bindString(4, reason)
          bindLong(5, httpCode)
          bindString(6, uid)
        }
    notifyQueries(-432966016) { emit ->
      emit("RejectedOp")
    }
  }

  /**
   * Faqat EPHEMERAL turlar (critical bo'lmagan) kiradi — kritik (sotuv/smena/qoldiq) turlar
   * retensiya limitiga qaramay rad log'ida qoladi. Sanitar trim: eng eski ephemeral'dan boshlab
   * o'chiradi; kritik qatorlarga tegilmaydi.
   */
  public fun trim(value: Long) {
    // The LIMIT subquery ranks all rows, critical ones included, so critical rows among the newest
    // use up slots. With value 3 and rows A (critical), B, C, D from newest to oldest, ids A, B
    // and C are kept and only D is deleted, which leaves two ephemeral rows. Value 0 deletes every
    // ephemeral row. A negative value means no limit in SQLite, so nothing is deleted.
    driver.execute(-1_890_619_991, """
        |DELETE FROM RejectedOp
        |WHERE type NOT IN (
        |    'CREATE_SALE', 'CREATE_SESSION_LOG', 'UPSERT_SHIFT',
        |    'STOP_SESSION', 'MANUAL_SESSION', 'RESTOCK', 'ADD_BAR'
        |)
        |AND id NOT IN (SELECT id FROM RejectedOp ORDER BY rejectedAt DESC LIMIT ?)
        """.trimMargin(), 1) {
          bindLong(0, value)
        }
    notifyQueries(-1_890_619_991) { emit ->
      emit("RejectedOp")
    }
  }

  public fun deleteById(id: Long) {
    driver.execute(457_769_060, """DELETE FROM RejectedOp WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(457_769_060) { emit ->
      emit("RejectedOp")
    }
  }

  public fun clearAll() {
    driver.execute(779_971_099, """DELETE FROM RejectedOp""", 0)
    notifyQueries(779_971_099) { emit ->
      emit("RejectedOp")
    }
  }
}
