/*
 * Runs the SQL for the ExpenseEntity table through a SqlDriver. Reads return Query objects whose
 * listeners are registered on the table name. Every write calls notifyQueries with that same name,
 * so live queries re-run after an upsert, delete or clear. Rows are mapped by position in COLUMNS
 * order. TransacterImpl lets callers such as SyncManager.wipe group writes in one transaction.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Queries over ExpenseEntity. Time windows are half-open (`ts >= from AND ts < to`), as for debt
 * entries, so adjacent windows never count a row twice.
 */
public class ExpenseEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Every row, newest first; unlike the windowed reads, it uses the base Query with the table
   * list.
   */
  public fun selectAll(): Query<ExpenseEntity> = Query(-1_436_228_801, arrayOf("ExpenseEntity"),
      driver, "ExpenseEntity.sq", "selectAll", "SELECT $COLUMNS FROM ExpenseEntity ORDER BY ts DESC",
      ::toEntity)

  /**
   * The first argument is the inclusive start and the second the exclusive end. With 1000 and
   * 2000, a row at 1000 is returned and one at 2000 is not.
   */
  public fun selectRange(ts: Long, ts_: Long): Query<ExpenseEntity> = ExpenseQuery(1_702_340_516,
      "selectRange", "SELECT $COLUMNS FROM ExpenseEntity WHERE ts >= ? AND ts < ? ORDER BY ts DESC",
      2, { bindLong(0, ts); bindLong(1, ts_) }, ::toEntity)

  /** One page, newest first; the arguments are the limit and the offset. */
  public fun selectPage(value_: Long, value__: Long): Query<ExpenseEntity> = ExpenseQuery(
      -618_774_003, "selectPage", "SELECT $COLUMNS FROM ExpenseEntity ORDER BY ts DESC LIMIT ? OFFSET ?",
      2, { bindLong(0, value_); bindLong(1, value__) }, ::toEntity)

  /**
   * An empty result when no row has the id.
   */
  public fun byId(id: String): Query<ExpenseEntity> = ExpenseQuery(-1_195_867_224, "byId",
      "SELECT $COLUMNS FROM ExpenseEntity WHERE id = ?", 1, { bindString(0, id) }, ::toEntity)

  /**
   * count(*) always yields exactly one non-null row, so the assertion holds even on an empty
   * table.
   */
  public fun count(): Query<Long> = Query(1_370_525_409, arrayOf("ExpenseEntity"), driver,
      "ExpenseEntity.sq", "count", "SELECT count(*) FROM ExpenseEntity") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * One row per payMethod present in the window; a method with no expense there is absent, not 0.
   */
  public fun sumByMethod(ts: Long, ts_: Long): Query<SumByMethod> = ExpenseQuery(-887_120_355,
      "sumByMethod",
      "SELECT payMethod, sum(amount) AS total FROM ExpenseEntity WHERE ts >= ? AND ts < ? GROUP BY payMethod",
      2, { bindLong(0, ts); bindLong(1, ts_) }) { cursor ->
    SumByMethod(cursor.getString(0)!!, cursor.getLong(1))
  }

  /**
   * The same window, grouped by category; categories with no expense in the window do not appear.
   */
  public fun sumByCategory(ts: Long, ts_: Long): Query<SumByCategory> = ExpenseQuery(412_905_117,
      "sumByCategory",
      "SELECT category, sum(amount) AS total FROM ExpenseEntity WHERE ts >= ? AND ts < ? GROUP BY category",
      2, { bindLong(0, ts); bindLong(1, ts_) }) { cursor ->
    SumByCategory(cursor.getString(0)!!, cursor.getLong(1))
  }

  /** The sum of amounts in the window; 0 when no row falls in it. */
  public fun total(ts: Long, ts_: Long): Query<Long> = ExpenseQuery(-1_045_310_720, "total",
      "SELECT coalesce(sum(amount), 0) FROM ExpenseEntity WHERE ts >= ? AND ts < ?", 2,
      { bindLong(0, ts); bindLong(1, ts_) }) { cursor -> cursor.getLong(0)!! }

  public fun upsert(
    id: String,
    ts: Long,
    amount: Long,
    category: String,
    payMethod: String,
    note: String,
    shiftId: String,
    createdBy: String,
  ) {
    // With INSERT OR REPLACE, a row that conflicts on a unique key is replaced whole, so one call
    // serves both insert and full update.
    driver.execute(-2_033_611_475, """
        |INSERT OR REPLACE INTO ExpenseEntity(id, ts, amount, category, payMethod, note, shiftId, createdBy)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Bind indices are zero-based and follow the column list above.
          bindString(0, id)
          bindLong(1, ts)
          bindLong(2, amount)
          bindString(3, category)
          bindString(4, payMethod)
          bindString(5, note)
          bindString(6, shiftId)
          bindString(7, createdBy)
        }
    // Re-runs every live query listening on ExpenseEntity.
    notifyQueries(-2_033_611_475) { emit ->
      emit("ExpenseEntity")
    }
  }

  public fun deleteById(id: String) {
    // An id with no row deletes nothing, but listeners are still notified.
    driver.execute(1_133_287_970, """DELETE FROM ExpenseEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_133_287_970) { emit ->
      emit("ExpenseEntity")
    }
  }

  /**
   * Empties the table; SyncManager.wipe calls it inside its transaction.
   */
  public fun clearAll() {
    driver.execute(-349_215_882, """DELETE FROM ExpenseEntity""", 0)
    notifyQueries(-349_215_882) { emit ->
      emit("ExpenseEntity")
    }
  }

  /**
   * Positions 0 to 7 follow COLUMNS, and the assertions expect no NULL column.
   */
  private fun toEntity(cursor: SqlCursor): ExpenseEntity = ExpenseEntity(
    cursor.getString(0)!!,
    cursor.getLong(1)!!,
    cursor.getLong(2)!!,
    cursor.getString(3)!!,
    cursor.getString(4)!!,
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7)!!
  )

  /** A query with bound arguments; it re-runs whenever ExpenseEntity changes. */
  private inner class ExpenseQuery<out T : Any>(
    private val identifier: Int,
    private val label: String,
    private val sql: String,
    private val parameters: Int,
    private val binders: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    // Keyed on the same table name that the writes emit.
    override fun addListener(listener: Listener) {
      driver.addListener("ExpenseEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ExpenseEntity", listener = listener)
    }

    // Runs the statement anew on each execution, applying binders for its arguments.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier, sql, mapper, parameters, binders)

    override fun toString(): String = "ExpenseEntity.sq:$label"
  }

  private companion object {
    /**
     * Qualified column list shared by every row select; its order must match toEntity.
     */
    const val COLUMNS: String =
        "ExpenseEntity.id, ExpenseEntity.ts, ExpenseEntity.amount, ExpenseEntity.category, ExpenseEntity.payMethod, ExpenseEntity.note, ExpenseEntity.shiftId, ExpenseEntity.createdBy"
  }
}
