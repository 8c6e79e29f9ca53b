/*
 * Reads and writes rows of the WorkShiftEntity table through a SQLDelight SqlDriver. Two SELECTs
 * return shifts with the latest endedAt first: selectAll returns every row and selectRecent caps
 * the result with a LIMIT. count returns the number of rows, upsert inserts or replaces one row,
 * and clearAll deletes every row. Each read is a Query whose cursor lambda reads columns 0 to 18
 * in the SELECT's order. Each write then calls notifyQueries with the table name, so Queries
 * listening on "WorkShiftEntity" are told to re-run. Column order in the SQL text, cursor reads
 * and binds must stay in step.
 */
package uz.clubtime.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

@StabilityInferred(parameters = 0)
public class WorkShiftEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Every column is read with !!, so a NULL in any column throws while mapping. Column i of the
   * SELECT goes to the mapper's i-th parameter, so reordering either side silently swaps values
   * between fields.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    startedAt: Long,
    endedAt: Long,
    gameTotal: Long,
    barTotal: Long,
    total: Long,
    sessions: Long,
    cash: Long,
    card: Long,
    transfer: Long,
    expenseTotal: Long,
    expenseCash: Long,
    expenseCard: Long,
    expenseTransfer: Long,
    rentalTotal: Long,
    debtGivenCash: Long,
    debtGivenCashless: Long,
    debtRepaidCash: Long,
    debtRepaidCashless: Long,
  ) -> T): Query<T> = Query(170075837, arrayOf("WorkShiftEntity"), driver, "WorkShiftEntity.sq",
      "selectAll",
      """
      |SELECT WorkShiftEntity.id, WorkShiftEntity.startedAt, WorkShiftEntity.endedAt, WorkShiftEntity.gameTotal, WorkShiftEntity.barTotal, WorkShiftEntity.total, WorkShiftEntity.sessions, WorkShiftEntity.cash, WorkShiftEntity.card, WorkShiftEntity.transfer, WorkShiftEntity.expenseTotal, WorkShiftEntity.expenseCash, WorkShiftEntity.expenseCard, WorkShiftEntity.expenseTransfer, WorkShiftEntity.rentalTotal, WorkShiftEntity.debtGivenCash, WorkShiftEntity.debtGivenCashless, WorkShiftEntity.debtRepaidCash, WorkShiftEntity.debtRepaidCashless FROM WorkShiftEntity ORDER BY endedAt DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!
    )
  }

  /**
   * Builds a WorkShiftEntity from the mapped columns, passing them in the same order as the
   * generic overload's mapper parameters.
   */
  public fun selectAll(): Query<WorkShiftEntity> = selectAll { id, startedAt, endedAt, gameTotal,
      barTotal, total, sessions, cash, card, transfer, expenseTotal, expenseCash, expenseCard,
      expenseTransfer, rentalTotal, debtGivenCash, debtGivenCashless, debtRepaidCash,
      debtRepaidCashless ->
    WorkShiftEntity(
      id,
      startedAt,
      endedAt,
      gameTotal,
      barTotal,
      total,
      sessions,
      cash,
      card,
      transfer,
      expenseTotal,
      expenseCash,
      expenseCard,
      expenseTransfer,
      rentalTotal,
      debtGivenCash,
      debtGivenCashless,
      debtRepaidCash,
      debtRepaidCashless
    )
  }

  /**
   * Uses SelectRecentQuery rather than a plain Query because the limit has to be bound as a
   * statement parameter each time the query runs. The cursor mapping is identical to selectAll.
   */
  public fun <T : Any> selectRecent(value: Long, mapper: (
    id: String,
    startedAt: Long,
    endedAt: Long,
    gameTotal: Long,
    barTotal: Long,
    total: Long,
    sessions: Long,
    cash: Long,
    card: Long,
    transfer: Long,
    expenseTotal: Long,
    expenseCash: Long,
    expenseCard: Long,
    expenseTransfer: Long,
    rentalTotal: Long,
    debtGivenCash: Long,
    debtGivenCashless: Long,
    debtRepaidCash: Long,
    debtRepaidCashless: Long,
  ) -> T): Query<T> = SelectRecentQuery(value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!
    )
  }

  /**
   * value_ becomes the SQL LIMIT. For example, 5 yields at most the five rows with the largest
   * endedAt, and fewer if the table holds fewer rows. In SQLite, a negative LIMIT imposes no cap.
   */
  public fun selectRecent(value_: Long): Query<WorkShiftEntity> = selectRecent(value_) { id, startedAt,
      endedAt, gameTotal, barTotal, total, sessions, cash, card, transfer, expenseTotal, expenseCash,
      expenseCard, expenseTransfer, rentalTotal, debtGivenCash, debtGivenCashless, debtRepaidCash,
      debtRepaidCashless ->
    WorkShiftEntity(
      id,
      startedAt,
      endedAt,
      gameTotal,
      barTotal,
      total,
      sessions,
      cash,
      card,
      transfer,
      expenseTotal,
      expenseCash,
      expenseCard,
      expenseTransfer,
      rentalTotal,
      debtGivenCash,
      debtGivenCashless,
      debtRepaidCash,
      debtRepaidCashless
    )
  }

  /**
   * count(*) always yields exactly one non-NULL row, so the !! holds. An empty table gives 0.
   */
  public fun count(): Query<Long> = Query(-2026030905, arrayOf("WorkShiftEntity"), driver,
      "WorkShiftEntity.sq", "count", "SELECT count(*) FROM WorkShiftEntity") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * All 19 columns are required. With INSERT OR REPLACE, a row that conflicts with an existing one
   * on a uniqueness constraint replaces it instead of failing.
   */
  public fun upsert(
    id: String,
    startedAt: Long,
    endedAt: Long,
    gameTotal: Long,
    barTotal: Long,
    total: Long,
    sessions: Long,
    cash: Long,
    card: Long,
    transfer: Long,
    expenseTotal: Long,
    expenseCash: Long,
    expenseCard: Long,
    expenseTransfer: Long,
    rentalTotal: Long,
    debtGivenCash: Long,
    debtGivenCashless: Long,
    debtRepaidCash: Long,
    debtRepaidCashless: Long,
  ) {
    // The 19 passed here is the number of ? placeholders. The bind indexes below are zero-based
    // and fill those placeholders left to right.
    driver.execute(2133731447,
        """
        |INSERT OR REPLACE INTO WorkShiftEntity(id, startedAt, endedAt, gameTotal, barTotal, total, sessions, cash, card, transfer, expenseTotal, expenseCash, expenseCard, expenseTransfer, rentalTotal, debtGivenCash, debtGivenCashless, debtRepaidCash, debtRepaidCashless)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 19) {
          bindString(0, id)
          bindLong(1, startedAt)
          bindLong(2, endedAt)
          bindLong(3, gameTotal)
          bindLong(4, barTotal)
          bindLong(5, total)
          bindLong(6, sessions)
          bindLong(7, cash)
          bindLong(8, card)
          bindLong(9, transfer)
          bindLong(10, expenseTotal)
          bindLong(11, expenseCash)
          bindLong(12, expenseCard)
          bindLong(13, expenseTransfer)
          bindLong(14, rentalTotal)
          bindLong(15, debtGivenCash)
          bindLong(16, debtGivenCashless)
          bindLong(17, debtRepaidCash)
          bindLong(18, debtRepaidCashless)
        }
    // Runs after the statement has executed, so listeners that re-query already see the new row.
    // It uses the same identifier as the statement.
    notifyQueries(2133731447) { emit ->
      emit("WorkShiftEntity")
    }
  }

  public fun clearAll() {
    // Passes 0 parameters because the statement has no placeholders. Every row is removed.
    driver.execute(851110236, """DELETE FROM WorkShiftEntity""", 0)
    // Notification still fires when the table was already empty, so observers simply re-query and
    // get no rows.
    notifyQueries(851110236) { emit ->
      emit("WorkShiftEntity")
    }
  }

  /**
   * Carries the limit value for selectRecent. Listeners are registered on the driver under the
   * table name, which is what lets upsert and clearAll reach this query through notifyQueries.
   */
  private inner class SelectRecentQuery<out T : Any>(
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("WorkShiftEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("WorkShiftEntity", listener = listener)
    }

    /**
     * Each execution prepares the statement with one parameter and binds value fresh. The mapper
     * passed in is the one the Query base class supplies at run time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-852085825,
        """
        |SELECT WorkShiftEntity.id, WorkShiftEntity.startedAt, WorkShiftEntity.endedAt, WorkShiftEntity.gameTotal, WorkShiftEntity.barTotal, WorkShiftEntity.total, WorkShiftEntity.sessions, WorkShiftEntity.cash, WorkShiftEntity.card, WorkShiftEntity.transfer, WorkShiftEntity.expenseTotal, WorkShiftEntity.expenseCash, WorkShiftEntity.expenseCard, WorkShiftEntity.expenseTransfer, WorkShiftEntity.rentalTotal, WorkShiftEntity.debtGivenCash, WorkShiftEntity.debtGivenCashless, WorkShiftEntity.debtRepaidCash, WorkShiftEntity.debtRepaidCashless FROM WorkShiftEntity ORDER BY endedAt DESC LIMIT ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, value)
    }

    /**
     * This label is only what toString reports, naming the source file and query.
     */
    override fun toString(): String = "WorkShiftEntity.sq:selectRecent"
  }
}
