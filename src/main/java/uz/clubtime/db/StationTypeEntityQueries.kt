/*
 * Wraps SQL for the StationTypeEntity table behind a TransacterImpl. Read methods return Query
 * objects that run their SQL only when executed, and they pass each row's columns, in SELECT
 * order, to a caller's mapper or to a StationTypeEntity constructor. Write methods run one
 * statement through the driver and then call notifyQueries with the table name, so listeners on
 * any query over this table know to re-run. The mapper's parameter order must match the column
 * order in every SELECT.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class StationTypeEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows are sorted by sort, then by name when sort values are equal. Each column is read with !!,
   * so a NULL in any column throws during mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    name: String,
    type: String,
    rateHourly: Long,
    sort: Long,
    id: String,
    designId: String
  ) -> T): Query<T> = Query(-1225089408, arrayOf("StationTypeEntity"), driver, "StationTypeEntity.sq",
      "selectAll",
      "SELECT StationTypeEntity.name, StationTypeEntity.type, StationTypeEntity.rateHourly, StationTypeEntity.sort, StationTypeEntity.id, StationTypeEntity.designId FROM StationTypeEntity ORDER BY sort, name") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun selectAll(): Query<StationTypeEntity> = selectAll { name, type, rateHourly, sort, id,
      designId ->
    StationTypeEntity(
      name,
      type,
      rateHourly,
      sort,
      id,
      designId
    )
  }

  /**
   * Uses SelectByIdQuery so the bound id stays with the query object. An empty id never matches
   * because the SQL also requires id <> ''.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    name: String,
    type: String,
    rateHourly: Long,
    sort: Long,
    id: String,
    designId: String
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * The lambda names the id column id_ because id is already this function's parameter.
   */
  public fun selectById(id: String): Query<StationTypeEntity> = selectById(id) { name, type,
      rateHourly, sort, id_, designId ->
    StationTypeEntity(
      name,
      type,
      rateHourly,
      sort,
      id_,
      designId
    )
  }

  /**
   * count(*) always yields exactly one row, which is 0 for an empty table.
   */
  public fun count(): Query<Long> = Query(1119160842, arrayOf("StationTypeEntity"), driver,
      "StationTypeEntity.sq", "count", "SELECT count(*) FROM StationTypeEntity") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    name: String,
    type: String,
    rateHourly: Long,
    sort: Long,
    id: String,
    designId: String,
  ) {
    // With INSERT OR REPLACE, a row that breaks a uniqueness constraint is deleted and the new row
    // is inserted, so one call both creates and updates. Bind indexes are zero-based and follow
    // the VALUES order.
    driver.execute(850427796,
        """INSERT OR REPLACE INTO StationTypeEntity(name, type, rateHourly, sort, id, designId) VALUES (?, ?, ?, ?, ?, ?)""", 6) {
          bindString(0, name)
          bindString(1, type)
          bindLong(2, rateHourly)
          bindLong(3, sort)
          bindString(4, id)
          bindString(5, designId)
        }
    // Notification runs after execute, so listeners re-query data that already holds the change.
    notifyQueries(850427796) { emit ->
      emit("StationTypeEntity")
    }
  }

  public fun deleteById(id: String) {
    // Because of the id <> '' guard, deleteById("") removes nothing, even if rows with an empty id
    // exist.
    driver.execute(-197446654, """DELETE FROM StationTypeEntity WHERE id = ? AND id <> ''""", 1) {
          bindString(0, id)
        }
    notifyQueries(-197446654) { emit ->
      emit("StationTypeEntity")
    }
  }

  public fun deleteByName(name: String) {
    // Removes every row with this name, including duplicates.
    driver.execute(-767523918, """DELETE FROM StationTypeEntity WHERE name = ?""", 1) {
          bindString(0, name)
        }
    notifyQueries(-767523918) { emit ->
      emit("StationTypeEntity")
    }
  }

  public fun clearAll() {
    driver.execute(251915577, """DELETE FROM StationTypeEntity""", 0)
    notifyQueries(251915577) { emit ->
      emit("StationTypeEntity")
    }
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners attach by table name, so any write that emits "StationTypeEntity" re-triggers this
     * query whatever its id.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StationTypeEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StationTypeEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(676975315,
        """SELECT StationTypeEntity.name, StationTypeEntity.type, StationTypeEntity.rateHourly, StationTypeEntity.sort, StationTypeEntity.id, StationTypeEntity.designId FROM StationTypeEntity WHERE id = ? AND id <> ''""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "StationTypeEntity.sq:selectById"
  }
}
