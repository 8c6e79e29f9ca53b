/*
 * Keeps a queue of pending operations in the PendingOp table. insert adds an entry, selectAll
 * reads entries in ascending id order, bumpAttempts counts a retry and deleteById removes one
 * entry. Each write notifies listeners of the PendingOp table, so selectAll and count queries
 * re-run.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class PendingOpQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Every column is read with a non-null assertion, so a null in any of them throws while mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    type: String,
    payload: String,
    createdAt: Long,
    uid: String,
    attempts: Long,
  ) -> T): Query<T> = Query(-299_933_159, arrayOf("PendingOp"), driver, "PendingOp.sq", "selectAll",
      "SELECT PendingOp.id, PendingOp.type, PendingOp.payload, PendingOp.createdAt, PendingOp.uid, PendingOp.attempts FROM PendingOp ORDER BY id ASC") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectAll(): Query<PendingOp> = selectAll { id, type, payload, createdAt, uid, attempts
      ->
    PendingOp(
      id,
      type,
      payload,
      createdAt,
      uid,
      attempts
    )
  }

  public fun count(): Query<Long> = Query(1_031_111_203, arrayOf("PendingOp"), driver,
      "PendingOp.sq", "count", "SELECT count(*) FROM PendingOp") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * id and attempts are left out of the column list, so their values for the new row come from the
   * table, not the caller.
   */
  public fun insert(
    type: String,
    payload: String,
    createdAt: Long,
    uid: String,
  ) {
    driver.execute(2_070_459_429,
        """INSERT INTO PendingOp(type, payload, createdAt, uid) VALUES (?, ?, ?, ?)""", 4) {
          bindString(0, type)
          bindString(1, payload)
          bindLong(2, createdAt)
          bindString(3, uid)
        }
    notifyQueries(2_070_459_429) { emit ->
      emit("PendingOp")
    }
  }

  public fun bumpAttempts(id: Long) {
    // The increment happens in SQL rather than by read-then-write, so each call adds exactly one.
    // An id with no row changes nothing.
    driver.execute(1_066_456_840,
        """UPDATE PendingOp SET attempts = attempts + 1 WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(1_066_456_840) { emit ->
      emit("PendingOp")
    }
  }

  public fun deleteById(id: Long) {
    // An unknown id deletes nothing but still notifies listeners.
    driver.execute(-1_582_374_007, """DELETE FROM PendingOp WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-1_582_374_007) { emit ->
      emit("PendingOp")
    }
  }

  public fun clearAll() {
    // Empties the whole queue, with no filter on uid or type.
    driver.execute(1_390_137_984, """DELETE FROM PendingOp""", 0)
    notifyQueries(1_390_137_984) { emit ->
      emit("PendingOp")
    }
  }
}
