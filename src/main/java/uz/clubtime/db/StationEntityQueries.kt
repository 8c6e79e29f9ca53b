/*
 * Reads and writes rows of the StationEntity table through an SqlDriver. Reads come back as
 * observable Query objects, with each row mapped by column position. Writes are an
 * insert-or-replace, an update of metadata columns, a delete of one row and a clear of all rows.
 * Each write ends with notifyQueries for the "StationEntity" table, so the selectAll and count
 * queries registered on that table re-run for their listeners. The SELECT column list, the mapper
 * arguments and the upsert bind indexes depend on one shared positional order and must be changed
 * together.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so writes made inside a transaction hold their query notifications until
 * that transaction commits.
 */
class StationEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads each cursor column by its index from 0 to 28 in the SELECT order. The non-null
   * parameters use !!, so a NULL stored in such a column throws when the row is mapped. Rows come
   * in rowid order. A row that upsert replaces through a conflicting key is deleted and inserted
   * again, so it can move to the end of this order.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    type: String,
    rateHourly: Long,
    rateVip: Long?,
    state: String,
    plan: String?,
    startedAt: Long?,
    pausedSeconds: Long,
    pausedAt: Long?,
    capType: String?,
    capAmount: Long?,
    capUntilClock: String?,
    capLead: Long,
    barTabJson: String,
    discount: Long,
    carriedCharge: Long,
    rateChangedAt: Long?,
    pausedAtChange: Long,
    category: String,
    categoryId: String,
    tuyaDeviceId: String?,
    timeEdited: Long,
    sessionUid: String,
    rentalsJson: String,
    lapsJson: String,
    segmentsJson: String,
    tariffsJson: String,
    pausesJson: String,
  ) -> T): Query<T> = Query(-2_121_029_862, arrayOf("StationEntity"), driver, "StationEntity.sq",
      "selectAll",
      "SELECT StationEntity.id, StationEntity.name, StationEntity.type, StationEntity.rateHourly, StationEntity.rateVip, StationEntity.state, StationEntity.plan, StationEntity.startedAt, StationEntity.pausedSeconds, StationEntity.pausedAt, StationEntity.capType, StationEntity.capAmount, StationEntity.capUntilClock, StationEntity.capLead, StationEntity.barTabJson, StationEntity.discount, StationEntity.carriedCharge, StationEntity.rateChangedAt, StationEntity.pausedAtChange, StationEntity.category, StationEntity.categoryId, StationEntity.tuyaDeviceId, StationEntity.timeEdited, StationEntity.sessionUid, StationEntity.rentalsJson, StationEntity.lapsJson, StationEntity.segmentsJson, StationEntity.tariffsJson, StationEntity.pausesJson FROM StationEntity ORDER BY rowid ASC"
      ) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getLong(3)!!,
        cursor.getLong(4),
        cursor.getString(5)!!,
        cursor.getString(6),
        cursor.getLong(7),
        cursor.getLong(8)!!,
        cursor.getLong(9),
        cursor.getString(10),
        cursor.getLong(11),
        cursor.getString(12),
        cursor.getLong(13)!!,
        cursor.getString(14)!!,
        cursor.getLong(15)!!,
        cursor.getLong(16)!!,
        cursor.getLong(17),
        cursor.getLong(18)!!,
        cursor.getString(19)!!,
        cursor.getString(20)!!,
        cursor.getString(21),
        cursor.getLong(22)!!,
        cursor.getString(23)!!,
        cursor.getString(24)!!,
        cursor.getString(25)!!,
        cursor.getString(26)!!,
        cursor.getString(27)!!,
        cursor.getString(28)!!,
      )
    }

  /**
   * Passes the 29 values in order to the StationEntity constructor. A column added here must also
   * be added to the mapper, the SELECT and upsert.
   */
  public fun selectAll(): Query<StationEntity> = selectAll { id, name, type, rateHourly, rateVip,
      state, plan, startedAt, pausedSeconds, pausedAt, capType, capAmount, capUntilClock, capLead,
      barTabJson, discount, carriedCharge, rateChangedAt, pausedAtChange, category, categoryId,
      tuyaDeviceId, timeEdited, sessionUid, rentalsJson, lapsJson, segmentsJson, tariffsJson,
      pausesJson ->
    StationEntity(
      id,
      name,
      type,
      rateHourly,
      rateVip,
      state,
      plan,
      startedAt,
      pausedSeconds,
      pausedAt,
      capType,
      capAmount,
      capUntilClock,
      capLead,
      barTabJson,
      discount,
      carriedCharge,
      rateChangedAt,
      pausedAtChange,
      category,
      categoryId,
      tuyaDeviceId,
      timeEdited,
      sessionUid,
      rentalsJson,
      lapsJson,
      segmentsJson,
      tariffsJson,
      pausesJson,
    )
  }

  /**
   * count(*) returns exactly one non-null row even on an empty table, which gives 0 in that case.
   */
  public fun count(): Query<Long> = Query(-905_023_580, arrayOf("StationEntity"), driver,
      "StationEntity.sq", "count", "SELECT count(*) FROM StationEntity") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes every column at once, so a caller that changes one field must still pass the current
   * values of all the others, or those columns are overwritten.
   */
  public fun upsert(
    id: String,
    name: String,
    type: String,
    rateHourly: Long,
    rateVip: Long?,
    state: String,
    plan: String?,
    startedAt: Long?,
    pausedSeconds: Long,
    pausedAt: Long?,
    capType: String?,
    capAmount: Long?,
    capUntilClock: String?,
    capLead: Long,
    barTabJson: String,
    discount: Long,
    carriedCharge: Long,
    rateChangedAt: Long?,
    pausedAtChange: Long,
    category: String,
    categoryId: String,
    tuyaDeviceId: String?,
    timeEdited: Long,
    sessionUid: String,
    rentalsJson: String,
    lapsJson: String,
    segmentsJson: String,
    tariffsJson: String,
    pausesJson: String,
  ) {
    // The same identifier is passed to notifyQueries below. The 29 placeholders must match the 29
    // binds.
    driver.execute(-1_769_747_142,
        """
        |INSERT OR REPLACE INTO StationEntity(
        |    id, name, type, rateHourly, rateVip, state, plan, startedAt, pausedSeconds, pausedAt,
        |    capType, capAmount, capUntilClock, capLead, barTabJson, discount,
        |    carriedCharge, rateChangedAt, pausedAtChange, category, categoryId, tuyaDeviceId, timeEdited,
        |    sessionUid, rentalsJson, lapsJson, segmentsJson, tariffsJson, pausesJson
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 29) {
          // Bind indexes start at 0, so index n fills the (n+1)th placeholder in column-list
          // order. For example, index 3 fills rateHourly.
          bindString(0, id)
          bindString(1, name)
          bindString(2, type)
          bindLong(3, rateHourly)
          bindLong(4, rateVip)
          bindString(5, state)
          bindString(6, plan)
          bindLong(7, startedAt)
          bindLong(8, pausedSeconds)
          bindLong(9, pausedAt)
          bindString(10, capType)
          bindLong(11, capAmount)
          bindString(12, capUntilClock)
          bindLong(13, capLead)
          bindString(14, barTabJson)
          bindLong(15, discount)
          bindLong(16, carriedCharge)
          bindLong(17, rateChangedAt)
          bindLong(18, pausedAtChange)
          bindString(19, category)
          bindString(20, categoryId)
          bindString(21, tuyaDeviceId)
          bindLong(22, timeEdited)
          bindString(23, sessionUid)
          bindString(24, rentalsJson)
          bindString(25, lapsJson)
          bindString(26, segmentsJson)
          bindString(27, tariffsJson)
          bindString(28, pausesJson)
        }
    // Emitting "StationEntity" makes selectAll and count re-run, because both were created with
    // that table name.
    notifyQueries(-1_769_747_142) { emit ->
      emit("StationEntity")
    }
  }

  /**
   * If no row has this id, nothing is deleted, but listeners are still notified.
   */
  public fun deleteById(id: String) {
    driver.execute(2_093_170_344, """DELETE FROM StationEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(2_093_170_344) { emit ->
      emit("StationEntity")
    }
  }

  /**
   * Changes only the descriptive and rate columns. Session state, timers, tabs and the JSON logs
   * other than tariffsJson are left as they are. The id comes last because it fills the WHERE
   * placeholder at index 8.
   */
  public fun updateMeta(
    name: String,
    type: String,
    rateHourly: Long,
    rateVip: Long?,
    category: String,
    categoryId: String,
    tuyaDeviceId: String?,
    tariffsJson: String,
    id: String,
  ) {
    driver.execute(32_959_737,
        """
        |UPDATE StationEntity
        |SET name = ?, type = ?, rateHourly = ?, rateVip = ?, category = ?, categoryId = ?, tuyaDeviceId = ?,
        |    tariffsJson = ?
        |WHERE id = ?
        """.trimMargin(), 9) {
          bindString(0, name)
          bindString(1, type)
          bindLong(2, rateHourly)
          bindLong(3, rateVip)
          bindString(4, category)
          bindString(5, categoryId)
          bindString(6, tuyaDeviceId)
          bindString(7, tariffsJson)
          // An id that matches no row updates nothing and raises no error.
          bindString(8, id)
        }
    notifyQueries(32_959_737) { emit ->
      emit("StationEntity")
    }
  }

  /**
   * Takes no parameters, so no binder lambda is passed. This deletes all station rows at once and
   * notifies listeners in the same way as single-row writes.
   */
  public fun clearAll() {
    driver.execute(-885_364_385, """DELETE FROM StationEntity""", 0)
    notifyQueries(-885_364_385) { emit ->
      emit("StationEntity")
    }
  }
}
