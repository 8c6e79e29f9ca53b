/*
 * Reads and writes rows of the DebtEntryEntity table through a SqlDriver, exposing four reactive
 * Query objects and four write statements. Each read comes in two forms: a generic one that passes
 * the cursor columns, by position, to a caller's mapper, and an overload that builds
 * DebtEntryEntity or SumByKindMethod from them. The private inner Query classes keep the bound
 * arguments and run their SQL only when executed, so the same Query can be re-run after data
 * changes. Every write calls notifyQueries with the table name, which reaches the listeners each
 * Query class registered on the driver under that same name.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies notifyQueries, which every write method below calls after its statement
 * runs.
 */
public class DebtEntryEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 9 must follow the column order of the SELECT in ByDebtorQuery; reordering
   * either side silently mismaps fields. Each !! throws NullPointerException when a row holding
   * NULL is mapped, not when the Query is created.
   */
  public fun <T : Any> byDebtor(debtorId: String, mapper: (
    id: String,
    debtorId: String,
    ts: Long,
    kind: String,
    amount: Long,
    payMethod: String,
    note: String,
    refId: String,
    shiftId: String,
    createdBy: String,
  ) -> T): Query<T> = ByDebtorQuery(debtorId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * The lambda names its second argument debtorId_ so it does not shadow the method's own debtorId
   * parameter.
   */
  public fun byDebtor(debtorId: String): Query<DebtEntryEntity> = byDebtor(debtorId) { id,
      debtorId_, ts, kind, amount, payMethod, note, refId, shiftId, createdBy ->
    DebtEntryEntity(
      id,
      debtorId_,
      ts,
      kind,
      amount,
      payMethod,
      note,
      refId,
      shiftId,
      createdBy
    )
  }

  /**
   * Matches on id alone and reads the same ten columns, in the same order, as byDebtor.
   */
  public fun <T : Any> byId(id: String, mapper: (
    id: String,
    debtorId: String,
    ts: Long,
    kind: String,
    amount: Long,
    payMethod: String,
    note: String,
    refId: String,
    shiftId: String,
    createdBy: String,
  ) -> T): Query<T> = ByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * id_ avoids shadowing the id parameter; the value passed in is the row's id column.
   */
  public fun byId(id: String): Query<DebtEntryEntity> = byId(id) { id_, debtorId, ts, kind, amount,
      payMethod, note, refId, shiftId, createdBy ->
    DebtEntryEntity(
      id_,
      debtorId,
      ts,
      kind,
      amount,
      payMethod,
      note,
      refId,
      shiftId,
      createdBy
    )
  }

  /**
   * Selects rows with ts at or after the first bound and strictly before the second. For example,
   * rows at ts 100 (amount 500) and 150 (amount 300) sharing a kind and payMethod, plus one at ts
   * 200, give a single group with total 800 for bounds 100 and 200. total is Long? because SQL
   * sum() can yield NULL.
   */
  public fun <T : Any> sumByKindMethod(
    ts: Long,
    ts_: Long,
    mapper: (
      kind: String,
      payMethod: String,
      total: Long?,
    ) -> T,
  ): Query<T> = SumByKindMethodQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  /**
   * Wraps each grouped row in SumByKindMethod, keeping total nullable.
   */
  public fun sumByKindMethod(ts: Long, ts_: Long): Query<SumByKindMethod> =
      sumByKindMethod(ts, ts_) { kind, payMethod, total ->
    SumByKindMethod(
      kind,
      payMethod,
      total
    )
  }

  /**
   * Uses the same half-open range as sumByKindMethod, so adjacent ranges such as [0,100) and
   * [100,200) never return the same row twice.
   */
  public fun <T : Any> selectRange(
    ts: Long,
    ts_: Long,
    mapper: (
      id: String,
      debtorId: String,
      ts: Long,
      kind: String,
      amount: Long,
      payMethod: String,
      note: String,
      refId: String,
      shiftId: String,
      createdBy: String,
    ) -> T,
  ): Query<T> = SelectRangeQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * ts__ is needed because both ts and ts_ are already parameter names here.
   */
  public fun selectRange(ts: Long, ts_: Long): Query<DebtEntryEntity> = selectRange(ts,
      ts_) { id, debtorId, ts__, kind, amount, payMethod, note, refId, shiftId, createdBy ->
    DebtEntryEntity(
      id,
      debtorId,
      ts__,
      kind,
      amount,
      payMethod,
      note,
      refId,
      shiftId,
      createdBy
    )
  }

  /**
   * INSERT OR REPLACE deletes any existing row that conflicts on a unique constraint and inserts
   * this one, so an existing entry is overwritten rather than causing an error.
   */
  public fun upsert(
    id: String,
    debtorId: String,
    ts: Long,
    kind: String,
    amount: Long,
    payMethod: String,
    note: String,
    refId: String,
    shiftId: String,
    createdBy: String,
  ) {
    // The same identifier is passed to notifyQueries below; SQLDelight drivers also use it to
    // cache the prepared statement, so it must stay distinct from the other statements'
    // identifiers.
    driver.execute(1292538917, """
        |INSERT OR REPLACE INTO DebtEntryEntity(id, debtorId, ts, kind, amount, payMethod, note, refId, shiftId, createdBy)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Bind indexes are zero-based and follow the column list of the INSERT.
          bindString(0, id)
          bindString(1, debtorId)
          bindLong(2, ts)
          bindString(3, kind)
          bindLong(4, amount)
          bindString(5, payMethod)
          bindString(6, note)
          bindString(7, refId)
          bindString(8, shiftId)
          bindString(9, createdBy)
        }
    // Listeners for all four queries fire, since each registers under "DebtEntryEntity"; inside a
    // transaction SQLDelight delays this until commit.
    notifyQueries(1292538917) { emit ->
      emit("DebtEntryEntity")
    }
  }

  /**
   * When no row has this id nothing is deleted, yet listeners are still notified.
   */
  public fun deleteById(id: String) {
    driver.execute(1936103443, """DELETE FROM DebtEntryEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1936103443) { emit ->
      emit("DebtEntryEntity")
    }
  }

  /**
   * Removes every entry for the debtor in one statement.
   */
  public fun deleteByDebtor(debtorId: String) {
    driver.execute(-1491435346, """DELETE FROM DebtEntryEntity WHERE debtorId = ?""", 1) {
          bindString(0, debtorId)
        }
    notifyQueries(-1491435346) { emit ->
      emit("DebtEntryEntity")
    }
  }

  /**
   * Takes no parameters, so no binder block is passed.
   */
  public fun clearAll() {
    driver.execute(-81059446, """DELETE FROM DebtEntryEntity""", 0)
    notifyQueries(-81059446) { emit ->
      emit("DebtEntryEntity")
    }
  }

  /**
   * Listens on the whole table, so a write for any debtor makes this query re-run.
   */
  private inner class ByDebtorQuery<out T : Any>(
    public val debtorId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DebtEntryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DebtEntryEntity", listener = listener)
    }

    /**
     * Rows come newest first; rows with equal ts have no defined order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(182248035, """SELECT DebtEntryEntity.id, DebtEntryEntity.debtorId, DebtEntryEntity.ts, DebtEntryEntity.kind, DebtEntryEntity.amount, DebtEntryEntity.payMethod, DebtEntryEntity.note, DebtEntryEntity.refId, DebtEntryEntity.shiftId, DebtEntryEntity.createdBy FROM DebtEntryEntity WHERE debtorId = ? ORDER BY ts DESC""",
        mapper, 1) {
      bindString(0, debtorId)
    }

    override fun toString(): String = "DebtEntryEntity.sq:byDebtor"
  }

  /**
   * Keeps only the id; the SQL runs again on each execute.
   */
  private inner class ByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DebtEntryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DebtEntryEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-727704504, """SELECT DebtEntryEntity.id, DebtEntryEntity.debtorId, DebtEntryEntity.ts, DebtEntryEntity.kind, DebtEntryEntity.amount, DebtEntryEntity.payMethod, DebtEntryEntity.note, DebtEntryEntity.refId, DebtEntryEntity.shiftId, DebtEntryEntity.createdBy FROM DebtEntryEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "DebtEntryEntity.sq:byId"
  }

  /**
   * ts is the inclusive lower bound and ts_ the exclusive upper bound.
   */
  private inner class SumByKindMethodQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DebtEntryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DebtEntryEntity", listener = listener)
    }

    /**
     * Bind index 0 feeds ts >= ? and index 1 feeds ts < ?; swapping them makes the range empty for
     * any bounds where ts < ts_.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(736498945, """
    |SELECT kind, payMethod, sum(amount) AS total FROM DebtEntryEntity
    |WHERE ts >= ? AND ts < ? GROUP BY kind, payMethod
    """.trimMargin(), mapper, 2) {
          bindLong(0, ts)
          bindLong(1, ts_)
        }

    override fun toString(): String = "DebtEntryEntity.sq:sumByKindMethod"
  }

  /**
   * Same bounds rule as SumByKindMethodQuery, but returns whole rows.
   */
  private inner class SelectRangeQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DebtEntryEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DebtEntryEntity", listener = listener)
    }

    /**
     * Ordered by ts descending like byDebtor, so the newest entry in the range comes first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1241038955, """SELECT DebtEntryEntity.id, DebtEntryEntity.debtorId, DebtEntryEntity.ts, DebtEntryEntity.kind, DebtEntryEntity.amount, DebtEntryEntity.payMethod, DebtEntryEntity.note, DebtEntryEntity.refId, DebtEntryEntity.shiftId, DebtEntryEntity.createdBy FROM DebtEntryEntity WHERE ts >= ? AND ts < ? ORDER BY ts DESC""",
        mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "DebtEntryEntity.sq:selectRange"
  }
}
