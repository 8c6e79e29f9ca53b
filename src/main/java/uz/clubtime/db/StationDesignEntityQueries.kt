/*
 * Runs the SQL for the StationDesignEntity table through a SqlDriver: two row reads, a count, and
 * three writes. Each read has a generic overload that hands the columns to a caller's mapper, and
 * a plain overload whose mapper builds StationDesignEntity. Every write calls driver.execute first
 * and then notifyQueries, emitting the table name. Queries listening on "StationDesignEntity" are
 * then told to re-run. selectById keeps its bound id in a private inner Query subclass, so the
 * statement is bound afresh on each execution.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class StationDesignEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come back ordered by sort, and rows with equal sort are ordered by code. Cursor indexes 0
   * to 8 follow the SELECT column order, so reordering that list means changing every index.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    code: String,
    name: String,
    type: String,
    colorFrom: String,
    colorTo: String,
    accent: String,
    art: String,
    sort: Long,
  ) -> T): Query<T> = Query(1_471_089_660, arrayOf("StationDesignEntity"), driver,
      "StationDesignEntity.sq", "selectAll", """
  |SELECT StationDesignEntity.id, StationDesignEntity.code, StationDesignEntity.name, StationDesignEntity.type, StationDesignEntity.colorFrom, StationDesignEntity.colorTo, StationDesignEntity.accent, StationDesignEntity.art, StationDesignEntity.sort FROM StationDesignEntity ORDER BY sort, code
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Passes the StationDesignEntity constructor as the mapper, keeping the column-to-field order
   * identical.
   */
  public fun selectAll(): Query<StationDesignEntity> = selectAll { id, code, name, type,
      colorFrom, colorTo, accent, art, sort ->
    StationDesignEntity(
      id,
      code,
      name,
      type,
      colorFrom,
      colorTo,
      accent,
      art,
      sort
    )
  }

  /**
   * Matches rows whose id equals the argument. When nothing matches, the query yields no rows
   * rather than failing.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    code: String,
    name: String,
    type: String,
    colorFrom: String,
    colorTo: String,
    accent: String,
    art: String,
    sort: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * The first lambda parameter is named id_ so it does not shadow the outer id argument.
   */
  public fun selectById(id: String): Query<StationDesignEntity> = selectById(id) { id_, code, name,
      type, colorFrom, colorTo, accent, art, sort ->
    StationDesignEntity(
      id_,
      code,
      name,
      type,
      colorFrom,
      colorTo,
      accent,
      art,
      sort
    )
  }

  /**
   * count(*) always yields exactly one row, so getLong(0) has a value, and it is 0 on an empty
   * table.
   */
  public fun count(): Query<Long> = Query(1_960_023_430, arrayOf("StationDesignEntity"), driver,
      "StationDesignEntity.sq", "count", "SELECT count(*) FROM StationDesignEntity") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    id: String,
    code: String,
    name: String,
    type: String,
    colorFrom: String,
    colorTo: String,
    accent: String,
    art: String,
    sort: Long,
  ) {
    // On a conflict, INSERT OR REPLACE drops the old row and inserts this one, so all nine columns
    // are overwritten, not merged. The 9 is the placeholder count.
    driver.execute(1_147_364_248, """
        |INSERT OR REPLACE INTO StationDesignEntity(id, code, name, type, colorFrom, colorTo, accent, art, sort)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Bind indexes 0 to 8 must match the column list order above.
          bindString(0, id)
          bindString(1, code)
          bindString(2, name)
          bindString(3, type)
          bindString(4, colorFrom)
          bindString(5, colorTo)
          bindString(6, accent)
          bindString(7, art)
          bindLong(8, sort)
        }
    // Listeners are notified only after the write completes, so re-run queries see the new row.
    // Without this call, observers stay stale.
    notifyQueries(1_147_364_248) { emit ->
      emit("StationDesignEntity")
    }
  }

  public fun deleteById(id: String) {
    // Deleting an id that is absent changes nothing, but listeners are still notified.
    driver.execute(1_779_725_830, """DELETE FROM StationDesignEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_779_725_830) { emit ->
      emit("StationDesignEntity")
    }
  }

  public fun clearAll() {
    // Removes every row; the trailing 0 is the placeholder count.
    driver.execute(2_140_004_413, """DELETE FROM StationDesignEntity""", 0)
    notifyQueries(2_140_004_413) { emit ->
      emit("StationDesignEntity")
    }
  }

  /**
   * Listeners are keyed by table name, so a write to any row of the table triggers re-execution of
   * this query.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("StationDesignEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("StationDesignEntity", listener = listener)
    }

    /**
     * Runs the statement on each execution, binding the stored id at index 0, and passes the
     * cursor to the row mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_640_819_497, """
    |SELECT StationDesignEntity.id, StationDesignEntity.code, StationDesignEntity.name, StationDesignEntity.type, StationDesignEntity.colorFrom, StationDesignEntity.colorTo, StationDesignEntity.accent, StationDesignEntity.art, StationDesignEntity.sort FROM StationDesignEntity WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Labels the query by file and query name for logs and debugging.
     */
    override fun toString(): String = "StationDesignEntity.sq:selectById"
  }
}
