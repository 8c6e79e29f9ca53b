/*
 * Wraps the SQL statements on the SessionLogEntity table behind typed Kotlin calls on a SqlDriver.
 * Reads come back as lazy Query objects. Each generic overload takes a mapper fed from cursor
 * columns in SELECT order, and each plain overload passes a mapper that builds a SessionLogEntity
 * or a report row. Writes run through driver.execute and then call notifyQueries with the table
 * name, which reaches every query's listener because all of them register under that same name.
 * Parameterized reads keep their arguments in inner Query subclasses, so a re-run after a change
 * binds the same values again.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl so the write methods can call notifyQueries and callers can group calls
 * in transactions; the driver passed in runs every statement below.
 */
public class SessionLogEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a query over all rows, newest endedAt first, with no limit. The cursor lambda reads
   * columns by position, so its indexes must stay in the same order as the SELECT list. Every
   * column except recordedAt at index 17 is read with !!, so a NULL in any other column throws
   * when that row is mapped. Passing the table name to Query lets writes that emit
   * SessionLogEntity mark this query as changed.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    stationId: String,
    stationName: String,
    category: String,
    stationType: String,
    startedAt: Long,
    endedAt: Long,
    durationSec: Long,
    pausedSec: Long,
    plan: String,
    rate: Long,
    timeCharge: Long,
    barTotal: Long,
    discount: Long,
    payMethod: String,
    voided: Long,
    manual: Long,
    recordedAt: Long?,
    sessionUid: String,
    rentalTotal: Long,
    lapsJson: String,
    segmentsJson: String,
    rentalsJson: String,
  ) -> T): Query<T> = Query(-1_067_798_708, arrayOf("SessionLogEntity"), driver, "SessionLogEntity.sq",
      "selectAll",
      "SELECT SessionLogEntity.id, SessionLogEntity.stationId, SessionLogEntity.stationName, SessionLogEntity.category, SessionLogEntity.stationType, SessionLogEntity.startedAt, SessionLogEntity.endedAt, SessionLogEntity.durationSec, SessionLogEntity.pausedSec, SessionLogEntity.plan, SessionLogEntity.rate, SessionLogEntity.timeCharge, SessionLogEntity.barTotal, SessionLogEntity.discount, SessionLogEntity.payMethod, SessionLogEntity.voided, SessionLogEntity.manual, SessionLogEntity.recordedAt, SessionLogEntity.sessionUid, SessionLogEntity.rentalTotal, SessionLogEntity.lapsJson, SessionLogEntity.segmentsJson, SessionLogEntity.rentalsJson FROM SessionLogEntity ORDER BY endedAt DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)!!
    )
  }

  /**
   * Maps each row straight into SessionLogEntity with the arguments in column order; many fields
   * share the type Long or String, so reordering them would still compile but swap values.
   */
  public fun selectAll(): Query<SessionLogEntity> = selectAll { id, stationId, stationName,
      category, stationType, startedAt, endedAt, durationSec, pausedSec, plan, rate, timeCharge,
      barTotal, discount, payMethod, voided, manual, recordedAt, sessionUid, rentalTotal, lapsJson,
      segmentsJson, rentalsJson ->
    SessionLogEntity(
      id,
      stationId,
      stationName,
      category,
      stationType,
      startedAt,
      endedAt,
      durationSec,
      pausedSec,
      plan,
      rate,
      timeCharge,
      barTotal,
      discount,
      payMethod,
      voided,
      manual,
      recordedAt,
      sessionUid,
      rentalTotal,
      lapsJson,
      segmentsJson,
      rentalsJson
    )
  }

  /**
   * Reads rows whose endedAt lies in the half-open range from endedAt inclusive to endedAt_
   * exclusive, newest first, and returns at most value rows. For example, endedAt = 1000 and
   * endedAt_ = 2000 include a row ending at 1000 but not one ending at 2000, so adjacent windows
   * never both hold the same row. The column mapping is the same positional one as selectAll.
   */
  public fun <T : Any> selectBetween(
    endedAt: Long,
    endedAt_: Long,
    value: Long,
    mapper: (
      id: String,
      stationId: String,
      stationName: String,
      category: String,
      stationType: String,
      startedAt: Long,
      endedAt: Long,
      durationSec: Long,
      pausedSec: Long,
      plan: String,
      rate: Long,
      timeCharge: Long,
      barTotal: Long,
      discount: Long,
      payMethod: String,
      voided: Long,
      manual: Long,
      recordedAt: Long?,
      sessionUid: String,
      rentalTotal: Long,
      lapsJson: String,
      segmentsJson: String,
      rentalsJson: String,
    ) -> T,
  ): Query<T> = SelectBetweenQuery(endedAt, endedAt_, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)!!
    )
  }

  /**
   * The limit argument is named value_ here and value in the generic overload; it is passed
   * through by position, so only the order matters.
   */
  public fun selectBetween(
    endedAt: Long,
    endedAt_: Long,
    value_: Long,
  ): Query<SessionLogEntity> = selectBetween(endedAt, endedAt_, value_) { id, stationId,
      stationName, category, stationType, startedAt, endedAt, durationSec, pausedSec, plan, rate,
      timeCharge, barTotal, discount, payMethod, voided, manual, recordedAt, sessionUid, rentalTotal,
      lapsJson, segmentsJson, rentalsJson ->
    SessionLogEntity(
      id,
      stationId,
      stationName,
      category,
      stationType,
      startedAt,
      endedAt,
      durationSec,
      pausedSec,
      plan,
      rate,
      timeCharge,
      barTotal,
      discount,
      payMethod,
      voided,
      manual,
      recordedAt,
      sessionUid,
      rentalTotal,
      lapsJson,
      segmentsJson,
      rentalsJson
    )
  }

  /**
   * Looks up at most one non-voided row on the given station, the one with the latest endedAt
   * among those that match. The startedAt argument is compared with the row's own startedAt, which
   * must be earlier, and the endedAt argument with the row's endedAt, which must be later. With
   * arguments 100 and 200, a row spanning 50 to 250 matches while one spanning 150 to 250 does
   * not. The result may be empty.
   */
  public fun <T : Any> selectOverlapping(
    stationId: String,
    startedAt: Long,
    endedAt: Long,
    mapper: (
      id: String,
      stationId: String,
      stationName: String,
      category: String,
      stationType: String,
      startedAt: Long,
      endedAt: Long,
      durationSec: Long,
      pausedSec: Long,
      plan: String,
      rate: Long,
      timeCharge: Long,
      barTotal: Long,
      discount: Long,
      payMethod: String,
      voided: Long,
      manual: Long,
      recordedAt: Long?,
      sessionUid: String,
      rentalTotal: Long,
      lapsJson: String,
      segmentsJson: String,
      rentalsJson: String,
    ) -> T,
  ): Query<T> = SelectOverlappingQuery(stationId, startedAt, endedAt) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17),
      cursor.getString(18)!!,
      cursor.getLong(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)!!
    )
  }

  /**
   * The mapper lambda gives its parameters a trailing underscore so they don't shadow this
   * method's stationId, startedAt and endedAt arguments; the values passed to SessionLogEntity are
   * the row's, not the arguments.
   */
  public fun selectOverlapping(
    stationId: String,
    startedAt: Long,
    endedAt: Long,
  ): Query<SessionLogEntity> = selectOverlapping(stationId, startedAt, endedAt) { id, stationId_,
      stationName, category, stationType, startedAt_, endedAt_, durationSec, pausedSec, plan, rate,
      timeCharge, barTotal, discount, payMethod, voided, manual, recordedAt, sessionUid, rentalTotal,
      lapsJson, segmentsJson, rentalsJson ->
    SessionLogEntity(
      id,
      stationId_,
      stationName,
      category,
      stationType,
      startedAt_,
      endedAt_,
      durationSec,
      pausedSec,
      plan,
      rate,
      timeCharge,
      barTotal,
      discount,
      payMethod,
      voided,
      manual,
      recordedAt,
      sessionUid,
      rentalTotal,
      lapsJson,
      segmentsJson,
      rentalsJson
    )
  }

  /**
   * Counts voided rows, those with voided = 1, per station in the same half-open endedAt window as
   * selectBetween. Grouping is by stationId, stationName and category together, so rows of one
   * stationId saved under two different names or categories come back as two separate counts. The
   * SQL has no ORDER BY, so the order of the result rows is not fixed.
   */
  public fun <T : Any> reportVoidedByStation(
    endedAt: Long,
    endedAt_: Long,
    mapper: (
      stationId: String,
      stationName: String,
      category: String,
      cnt: Long,
    ) -> T,
  ): Query<T> = ReportVoidedByStationQuery(endedAt, endedAt_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Wraps each group into a ReportVoidedByStation; cnt comes from COUNT(*) and is at least 1,
   * since a group exists only when some row matched.
   */
  public fun reportVoidedByStation(endedAt: Long, endedAt_: Long):
      Query<ReportVoidedByStation> = reportVoidedByStation(endedAt, endedAt_) { stationId,
      stationName, category, cnt ->
    ReportVoidedByStation(
      stationId,
      stationName,
      category,
      cnt
    )
  }

  /**
   * Counts rows with manual = 1 that are not voided, per station, in the half-open window from
   * endedAt to endedAt_. A row with manual = 1 and voided = 1 is counted by reportVoidedByStation
   * and not here. Grouping and ordering work as in reportVoidedByStation.
   */
  public fun <T : Any> reportManualByStation(
    endedAt: Long,
    endedAt_: Long,
    mapper: (
      stationId: String,
      stationName: String,
      category: String,
      cnt: Long,
    ) -> T,
  ): Query<T> = ReportManualByStationQuery(endedAt, endedAt_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun reportManualByStation(endedAt: Long, endedAt_: Long):
      Query<ReportManualByStation> = reportManualByStation(endedAt, endedAt_) { stationId,
      stationName, category, cnt ->
    ReportManualByStation(
      stationId,
      stationName,
      category,
      cnt
    )
  }

  /**
   * Adds one row with a plain INSERT. Unlike upsertLog, a row that clashes with a uniqueness rule
   * of the table makes the statement fail instead of replacing the old row. The 23 arguments are
   * bound by position in column-list order, and voided and manual are stored as Long values that
   * the report queries compare with 0 and 1.
   */
  public fun insertLog(
    id: String,
    stationId: String,
    stationName: String,
    category: String,
    stationType: String,
    startedAt: Long,
    endedAt: Long,
    durationSec: Long,
    pausedSec: Long,
    plan: String,
    rate: Long,
    timeCharge: Long,
    barTotal: Long,
    discount: Long,
    payMethod: String,
    voided: Long,
    manual: Long,
    recordedAt: Long?,
    sessionUid: String,
    rentalTotal: Long,
    lapsJson: String,
    segmentsJson: String,
    rentalsJson: String,
  ) {
    // The 23 passed with the SQL is the count of ? placeholders and must match the bind calls
    // below, indexes 0 through 22.
    driver.execute(263_722_514, """
        |INSERT INTO SessionLogEntity(id, stationId, stationName, category, stationType, startedAt, endedAt, durationSec, pausedSec, plan, rate, timeCharge, barTotal, discount, payMethod, voided, manual, recordedAt, sessionUid, rentalTotal, lapsJson, segmentsJson, rentalsJson)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 23) {
          bindString(0, id)
          bindString(1, stationId)
          bindString(2, stationName)
          bindString(3, category)
          bindString(4, stationType)
          bindLong(5, startedAt)
          bindLong(6, endedAt)
          bindLong(7, durationSec)
          bindLong(8, pausedSec)
          bindString(9, plan)
          bindLong(10, rate)
          bindLong(11, timeCharge)
          bindLong(12, barTotal)
          bindLong(13, discount)
          bindString(14, payMethod)
          bindLong(15, voided)
          bindLong(16, manual)
          // recordedAt is nullable, and binding null stores SQL NULL; it is the only column the
          // mappers read without !!.
          bindLong(17, recordedAt)
          bindString(18, sessionUid)
          bindLong(19, rentalTotal)
          bindString(20, lapsJson)
          bindString(21, segmentsJson)
          bindString(22, rentalsJson)
        }
    // Runs only after execute returns and tells every listener registered under SessionLogEntity
    // that its query must re-run; if the insert throws, no notification is sent.
    notifyQueries(263_722_514) { emit ->
      emit("SessionLogEntity")
    }
  }

  /**
   * Deletes every row with no filter and no bound arguments, hence the parameter count of 0.
   */
  public fun clearAll() {
    driver.execute(-1_405_578_515, """DELETE FROM SessionLogEntity""", 0)
    // Notifies the same table listeners, so live queries re-run and come back empty.
    notifyQueries(-1_405_578_515) { emit ->
      emit("SessionLogEntity")
    }
  }

  /**
   * Uses the same columns and binding order as insertLog, but through INSERT OR REPLACE. When the
   * new row clashes with an existing one on a uniqueness rule, SQLite deletes the old row and
   * inserts this one. Every column then takes the new values, including a null recordedAt.
   */
  public fun upsertLog(
    id: String,
    stationId: String,
    stationName: String,
    category: String,
    stationType: String,
    startedAt: Long,
    endedAt: Long,
    durationSec: Long,
    pausedSec: Long,
    plan: String,
    rate: Long,
    timeCharge: Long,
    barTotal: Long,
    discount: Long,
    payMethod: String,
    voided: Long,
    manual: Long,
    recordedAt: Long?,
    sessionUid: String,
    rentalTotal: Long,
    lapsJson: String,
    segmentsJson: String,
    rentalsJson: String,
  ) {
    driver.execute(-760_241_188, """
        |INSERT OR REPLACE INTO SessionLogEntity(id, stationId, stationName, category, stationType, startedAt, endedAt, durationSec, pausedSec, plan, rate, timeCharge, barTotal, discount, payMethod, voided, manual, recordedAt, sessionUid, rentalTotal, lapsJson, segmentsJson, rentalsJson) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 23) {
          bindString(0, id)
          bindString(1, stationId)
          bindString(2, stationName)
          bindString(3, category)
          bindString(4, stationType)
          bindLong(5, startedAt)
          bindLong(6, endedAt)
          bindLong(7, durationSec)
          bindLong(8, pausedSec)
          bindString(9, plan)
          bindLong(10, rate)
          bindLong(11, timeCharge)
          bindLong(12, barTotal)
          bindLong(13, discount)
          bindString(14, payMethod)
          bindLong(15, voided)
          bindLong(16, manual)
          bindLong(17, recordedAt)
          bindString(18, sessionUid)
          bindLong(19, rentalTotal)
          bindString(20, lapsJson)
          bindString(21, segmentsJson)
          bindString(22, rentalsJson)
        }
    notifyQueries(-760_241_188) { emit ->
      emit("SessionLogEntity")
    }
  }

  // Rewrites every log row whose station is stationId_ to point at stationId.
  public fun remapStationId(stationId: String, stationId_: String) {
    // The new id is bound first because it fills SET, and the old id second because it fills
    // WHERE; swapping the two arguments would move rows the other way. stationName and category
    // stay as they were, and voided rows are moved too.
    driver.execute(644_770_111, """UPDATE SessionLogEntity SET stationId = ? WHERE stationId = ?""",
        2) {
          bindString(0, stationId)
          bindString(1, stationId_)
        }
    // Emitting the table name here makes open reports and lists re-run, since their grouping by
    // stationId changes.
    notifyQueries(644_770_111) { emit ->
      emit("SessionLogEntity")
    }
  }

  /**
   * Holds the selectBetween arguments so that each execute, including re-runs after a table
   * change, binds the same window and limit. Listeners are attached to the driver under the table
   * name, the same key that the write methods emit.
   */
  private inner class SelectBetweenQuery<out T : Any>(
    public val endedAt: Long,
    public val endedAt_: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SessionLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SessionLogEntity", listener = listener)
    }

    /**
     * Bind indexes 0, 1 and 2 follow the order of the three ? marks: lower bound, upper bound,
     * then the LIMIT.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-751_381_453,
        """
        |SELECT SessionLogEntity.id, SessionLogEntity.stationId, SessionLogEntity.stationName, SessionLogEntity.category, SessionLogEntity.stationType, SessionLogEntity.startedAt, SessionLogEntity.endedAt, SessionLogEntity.durationSec, SessionLogEntity.pausedSec, SessionLogEntity.plan, SessionLogEntity.rate, SessionLogEntity.timeCharge, SessionLogEntity.barTotal, SessionLogEntity.discount, SessionLogEntity.payMethod, SessionLogEntity.voided, SessionLogEntity.manual, SessionLogEntity.recordedAt, SessionLogEntity.sessionUid, SessionLogEntity.rentalTotal, SessionLogEntity.lapsJson, SessionLogEntity.segmentsJson, SessionLogEntity.rentalsJson FROM SessionLogEntity WHERE endedAt >= ? AND endedAt < ? ORDER BY endedAt DESC LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindLong(0, endedAt)
      bindLong(1, endedAt_)
      bindLong(2, value)
    }

    override fun toString(): String = "SessionLogEntity.sq:selectBetween"
  }

  /**
   * Carries the selectOverlapping arguments for repeated execution; LIMIT 1 sits in the SQL
   * itself, so this Query never yields more than one row.
   */
  private inner class SelectOverlappingQuery<out T : Any>(
    public val stationId: String,
    public val startedAt: Long,
    public val endedAt: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SessionLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SessionLogEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_935_254_756,
        """
        |SELECT SessionLogEntity.id, SessionLogEntity.stationId, SessionLogEntity.stationName, SessionLogEntity.category, SessionLogEntity.stationType, SessionLogEntity.startedAt, SessionLogEntity.endedAt, SessionLogEntity.durationSec, SessionLogEntity.pausedSec, SessionLogEntity.plan, SessionLogEntity.rate, SessionLogEntity.timeCharge, SessionLogEntity.barTotal, SessionLogEntity.discount, SessionLogEntity.payMethod, SessionLogEntity.voided, SessionLogEntity.manual, SessionLogEntity.recordedAt, SessionLogEntity.sessionUid, SessionLogEntity.rentalTotal, SessionLogEntity.lapsJson, SessionLogEntity.segmentsJson, SessionLogEntity.rentalsJson FROM SessionLogEntity
        |WHERE stationId = ? AND voided = 0 AND startedAt < ? AND endedAt > ?
        |ORDER BY endedAt DESC LIMIT 1
        """.trimMargin(), mapper, 3) {
      // The bind order follows the WHERE clause: the station first, then the value compared with
      // the row's startedAt, then the one compared with the row's endedAt.
      bindString(0, stationId)
      bindLong(1, startedAt)
      bindLong(2, endedAt)
    }

    override fun toString(): String = "SessionLogEntity.sq:selectOverlapping"
  }

  /**
   * Keeps the two window bounds for the voided report. It listens on the same table key, so an
   * upsert that changes voided makes the counts re-run.
   */
  private inner class ReportVoidedByStationQuery<out T : Any>(
    public val endedAt: Long,
    public val endedAt_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SessionLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SessionLogEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_509_932_323,
        """
        |SELECT stationId, stationName, category, COUNT(*) AS cnt
        |FROM SessionLogEntity
        |WHERE voided = 1 AND endedAt >= ? AND endedAt < ?
        |GROUP BY stationId, stationName, category
        """.trimMargin(), mapper, 2) {
      // Both bounds apply to endedAt only; a row that started before the window but ended inside
      // it is counted.
      bindLong(0, endedAt)
      bindLong(1, endedAt_)
    }

    override fun toString(): String = "SessionLogEntity.sq:reportVoidedByStation"
  }

  /**
   * Has the same structure as the voided report query and differs only in the WHERE filter on
   * manual and voided.
   */
  private inner class ReportManualByStationQuery<out T : Any>(
    public val endedAt: Long,
    public val endedAt_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SessionLogEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SessionLogEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_656_989_270,
        """
        |SELECT stationId, stationName, category, COUNT(*) AS cnt
        |FROM SessionLogEntity
        |WHERE manual = 1 AND voided = 0 AND endedAt >= ? AND endedAt < ?
        |GROUP BY stationId, stationName, category
        """.trimMargin(), mapper, 2) {
      // As in the voided report, index 0 is the inclusive lower bound and index 1 the exclusive
      // upper bound on endedAt.
      bindLong(0, endedAt)
      bindLong(1, endedAt_)
    }

    override fun toString(): String = "SessionLogEntity.sq:reportManualByStation"
  }
}
