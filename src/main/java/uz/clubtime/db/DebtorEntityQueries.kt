/*
 * Reads and writes debtor rows through a SqlDriver and passes each result row to a mapper supplied
 * by the caller. The balance query joins every debtor to its debt entries and adds up a signed
 * balance. It sorts the highest balance first, then the newest activity. Each write runs one
 * statement and then notifies listeners on the DebtorEntity table, so live queries on that table
 * re-run. selectWithBalance watches both DebtorEntity and DebtEntryEntity, while byId watches only
 * DebtorEntity.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DebtorEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The LEFT JOIN keeps debtors that have no entries: coalesce gives them a balance of 0, and
   * lastTs falls back to the debtor's own ts. Entries of kind 'DEBT' add their amount and every
   * other kind subtracts it, so a DEBT of 100 and one other entry of 30 give 70. The cursor reads
   * columns by position, 0 to 6, in SELECT order.
   */
  public fun <T : Any> selectWithBalance(mapper: (
    id: String,
    name: String,
    phone: String,
    note: String,
    ts: Long,
    balance: Double,
    lastTs: Long,
  ) -> T): Query<T> = Query(1_618_435_833, arrayOf("DebtorEntity", "DebtEntryEntity"), driver, "DebtorEntity.sq", "selectWithBalance",
      """
      |SELECT d.id, d.name, d.phone, d.note, d.ts,
      |       coalesce(sum(CASE WHEN e.kind = 'DEBT' THEN e.amount ELSE -e.amount END), 0) AS balance,
      |       coalesce(max(e.ts), d.ts) AS lastTs
      |FROM DebtorEntity d LEFT JOIN DebtEntryEntity e ON e.debtorId = d.id
      |GROUP BY d.id
      |ORDER BY balance DESC, lastTs DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Uses SelectWithBalance as the default row type.
   */
  public fun selectWithBalance(): Query<SelectWithBalance> = selectWithBalance { id, name, phone,
      note, ts, balance, lastTs ->
    SelectWithBalance(
      id,
      name,
      phone,
      note,
      ts,
      balance,
      lastTs
    )
  }

  public fun <T : Any> byId(id: String, mapper: (
    id: String,
    name: String,
    phone: String,
    note: String,
    ts: Long,
    createdBy: String,
  ) -> T): Query<T> = ByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun byId(id: String): Query<DebtorEntity> = byId(id) { id_, name, phone, note, ts,
      createdBy ->
    DebtorEntity(
      id_,
      name,
      phone,
      note,
      ts,
      createdBy
    )
  }

  /**
   * INSERT OR REPLACE replaces a row that conflicts on a unique key instead of failing. The bind
   * indexes start at zero and follow the order of the placeholders.
   */
  public fun upsert(
    id: String,
    name: String,
    phone: String,
    note: String,
    ts: Long,
    createdBy: String,
  ) {
    driver.execute(-908_408_784, """INSERT OR REPLACE INTO DebtorEntity(id, name, phone, note, ts, createdBy) VALUES (?, ?, ?, ?, ?, ?)""", 6) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, phone)
          bindString(3, note)
          bindLong(4, ts)
          bindString(5, createdBy)
        }
    // Only DebtorEntity is emitted, which is enough for both byId and selectWithBalance listeners
    // to re-run.
    notifyQueries(-908_408_784) { emit ->
      emit("DebtorEntity")
    }
  }

  /**
   * An id that matches no row deletes nothing, but listeners are still notified.
   */
  public fun deleteById(id: String) {
    driver.execute(-443_036_002, """DELETE FROM DebtorEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-443_036_002) { emit ->
      emit("DebtorEntity")
    }
  }

  /**
   * Removes every debtor row and notifies listeners even when the table was already empty.
   */
  public fun clearAll() {
    driver.execute(-2_067_890_475, """DELETE FROM DebtorEntity""", 0)
    notifyQueries(-2_067_890_475) { emit ->
      emit("DebtorEntity")
    }
  }

  /**
   * Keeps id so that each execution binds it again. Listeners are registered on the DebtorEntity
   * table alone.
   */
  private inner class ByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DebtorEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DebtorEntity", listener = listener)
    }

    /**
     * Runs the SELECT fresh on every execution and binds id to the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_217_145_069, """SELECT DebtorEntity.id, DebtorEntity.name, DebtorEntity.phone, DebtorEntity.note, DebtorEntity.ts, DebtorEntity.createdBy FROM DebtorEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "DebtorEntity.sq:byId"
  }
}
