/*
 * Runs SQL against the BarCategoryEntity table. selectAll and count return Query objects that read
 * rows only when executed. upsert, deleteById and clearAll write through the driver and then
 * notify listeners keyed on the same table name, so any live Query on that table re-runs.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class BarCategoryEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come back ordered by sort, then by name to break ties. Columns are read by position and
   * each value is forced non-null before it reaches the mapper.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    icon: String,
    sort: Long,
  ) -> T): Query<T> = Query(-1_135_137_283, arrayOf("BarCategoryEntity"), driver, "BarCategoryEntity.sq",
      "selectAll",
      "SELECT BarCategoryEntity.id, BarCategoryEntity.name, BarCategoryEntity.icon, BarCategoryEntity.sort FROM BarCategoryEntity ORDER BY sort, name")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Same query, with each row mapped straight into a BarCategoryEntity.
   */
  public fun selectAll(): Query<BarCategoryEntity> = selectAll { id, name, icon, sort ->
    BarCategoryEntity(
      id,
      name,
      icon,
      sort
    )
  }

  /**
   * Always yields one row, which is 0 for an empty table.
   */
  public fun count(): Query<Long> = Query(-1_726_554_105, arrayOf("BarCategoryEntity"), driver,
      "BarCategoryEntity.sq", "count", "SELECT count(*) FROM BarCategoryEntity") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    id: String,
    name: String,
    icon: String,
    sort: Long,
  ) {
    // INSERT OR REPLACE replaces a row that clashes on a unique or primary key instead of failing,
    // so writing the same key again overwrites it.
    driver.execute(-1_467_389_641,
        """INSERT OR REPLACE INTO BarCategoryEntity(id, name, icon, sort) VALUES (?, ?, ?, ?)""", 4) {
          // Bind indexes are zero-based and follow the order of the column list.
          bindString(0, id)
          bindString(1, name)
          bindString(2, icon)
          bindLong(3, sort)
        }
    // The notification runs only after the write and reuses the execute call's identifier.
    notifyQueries(-1_467_389_641) { emit ->
      emit("BarCategoryEntity")
    }
  }

  public fun deleteById(id: String) {
    // An id that matches no row deletes nothing, but listeners are still notified.
    driver.execute(-1_703_898_075, """DELETE FROM BarCategoryEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1_703_898_075) { emit ->
      emit("BarCategoryEntity")
    }
  }

  public fun clearAll() {
    driver.execute(1_917_385_244, """DELETE FROM BarCategoryEntity""", 0)
    notifyQueries(1_917_385_244) { emit ->
      emit("BarCategoryEntity")
    }
  }
}
