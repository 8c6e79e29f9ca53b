/*
 * Wraps the SQL for the StockBatchEntity table, where each row holds a batch id, productId, qty,
 * costPrice, sellPrice and ts, on top of a SqlDriver. Read methods return Query objects that run
 * their SQL only when executed and map each cursor row through a caller's mapper or into
 * StockBatchEntity. Row selections sort by ts, then id. Each write runs one statement and then
 * calls notifyQueries with the table name, so live queries that registered listeners on that name
 * run again. Because the class extends TransacterImpl, callers can wrap several writes in one
 * transaction.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class StockBatchEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives the six columns in SELECT order. Each !! assumes the column is non-null,
   * so a NULL value throws NullPointerException while mapping.
   */
  public fun <T : Any> selectByProduct(productId: String, mapper: (
    id: String,
    productId: String,
    qty: Long,
    costPrice: Long,
    sellPrice: Long,
    ts: Long,
  ) -> T): Query<T> = SelectByProductQuery(productId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * The default mapper builds StockBatchEntity in column order. The parameter is named productId_
   * so it does not shadow the method's productId.
   */
  public fun selectByProduct(productId: String): Query<StockBatchEntity> = selectByProduct(productId)
      { id, productId_, qty, costPrice, sellPrice, ts ->
    StockBatchEntity(
      id,
      productId_,
      qty,
      costPrice,
      sellPrice,
      ts
    )
  }

  /**
   * count(*) always yields one row, so a product with no batches gives 0 rather than an empty
   * result.
   */
  public fun countByProduct(productId: String): Query<Long> = CountByProductQuery(productId) { cursor
      ->
    cursor.getLong(0)!!
  }

  /**
   * There is nothing to bind, so the generic Query factory is used instead of a private subclass.
   * Sorting by ts and then id keeps the order stable when timestamps are equal.
   */
  public fun <T : Any> selectAllBatches(mapper: (
    id: String,
    productId: String,
    qty: Long,
    costPrice: Long,
    sellPrice: Long,
    ts: Long,
  ) -> T): Query<T> = Query(231196146, arrayOf("StockBatchEntity"), driver, "StockBatchEntity.sq",
      "selectAllBatches",
      """SELECT StockBatchEntity.id, StockBatchEntity.productId, StockBatchEntity.qty, StockBatchEntity.costPrice, StockBatchEntity.sellPrice, StockBatchEntity.ts FROM StockBatchEntity ORDER BY ts, id""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectAllBatches(): Query<StockBatchEntity> = selectAllBatches { id, productId, qty,
      costPrice, sellPrice, ts ->
    StockBatchEntity(
      id,
      productId,
      qty,
      costPrice,
      sellPrice,
      ts
    )
  }

  /**
   * Acts as an upsert: SQLite's OR REPLACE removes a row that conflicts on a unique constraint and
   * inserts this one instead of failing.
   */
  public fun insertBatch(
    id: String,
    productId: String,
    qty: Long,
    costPrice: Long,
    sellPrice: Long,
    ts: Long,
  ) {
    driver.execute(783372114,
        """INSERT OR REPLACE INTO StockBatchEntity(id, productId, qty, costPrice, sellPrice, ts) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          // Bind indices are zero-based and must follow the column order of the VALUES list.
          bindString(0, id)
          bindString(1, productId)
          bindLong(2, qty)
          bindLong(3, costPrice)
          bindLong(4, sellPrice)
          bindLong(5, ts)
        }
    // Without this notification, observers of any StockBatchEntity query would keep showing rows
    // from before the write.
    notifyQueries(783372114) { emit ->
      emit("StockBatchEntity")
    }
  }

  /**
   * Sets an absolute quantity rather than adding to it. An unknown id updates no rows and raises
   * no error.
   */
  public fun updateQty(qty: Long, id: String) {
    driver.execute(415982782,
        """UPDATE StockBatchEntity SET qty = ? WHERE id = ?""", 2) {
          // qty is bound first because its placeholder comes first in the SQL, even though the
          // query selects rows by id.
          bindLong(0, qty)
          bindString(1, id)
        }
    notifyQueries(415982782) { emit ->
      emit("StockBatchEntity")
    }
  }

  /**
   * A missing id deletes nothing, but listeners are still notified.
   */
  public fun deleteById(id: String) {
    driver.execute(2070641324, """DELETE FROM StockBatchEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(2070641324) { emit ->
      emit("StockBatchEntity")
    }
  }

  public fun deleteByProduct(productId: String) {
    driver.execute(-726846978, """DELETE FROM StockBatchEntity WHERE productId = ?""", 1) {
          bindString(0, productId)
        }
    notifyQueries(-726846978) { emit ->
      emit("StockBatchEntity")
    }
  }

  // Moves batches of product productId_ over to productId.
  public fun remapProductId(productId: String, productId_: String) {
    // Rows that already belong to productId are left alone. After the move,
    // selectByProduct(productId) returns both sets, ordered by ts and then id.
    driver.execute(981370160,
        """UPDATE StockBatchEntity SET productId = ? WHERE productId = ?""", 2) {
          // The first placeholder takes the new id and the second takes the old one. Swapping the
          // arguments moves batches in the opposite direction.
          bindString(0, productId)
          bindString(1, productId_)
        }
    notifyQueries(981370160) { emit ->
      emit("StockBatchEntity")
    }
  }

  public fun clearAll() {
    // With no WHERE clause every row is deleted, so zero parameters are bound.
    driver.execute(-1073097117, """DELETE FROM StockBatchEntity""", 0)
    notifyQueries(-1073097117) { emit ->
      emit("StockBatchEntity")
    }
  }

  /**
   * Stores productId so that each re-execution binds the same value. Listeners are keyed by table
   * name, so a write for any product re-runs this query.
   */
  private inner class SelectByProductQuery<out T : Any>(
    public val productId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("StockBatchEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("StockBatchEntity", listener = listener)
    }

    /**
     * The SQL runs again on every execute call. The mapper passed here is supplied by Query and
     * wraps the row mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2052706867,
        """SELECT StockBatchEntity.id, StockBatchEntity.productId, StockBatchEntity.qty, StockBatchEntity.costPrice, StockBatchEntity.sellPrice, StockBatchEntity.ts FROM StockBatchEntity WHERE productId = ? ORDER BY ts, id""", mapper, 1) {
      bindString(0, productId)
    }

    /**
     * Names the query by its source file and label.
     */
    override fun toString(): String = "StockBatchEntity.sq:selectByProduct"
  }

  /**
   * Uses the same listener pattern as SelectByProductQuery, but returns only the row count.
   */
  private inner class CountByProductQuery<out T : Any>(
    public val productId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("StockBatchEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("StockBatchEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1493613400,
        """SELECT count(*) FROM StockBatchEntity WHERE productId = ?""", mapper, 1) {
      bindString(0, productId)
    }

    override fun toString(): String = "StockBatchEntity.sq:countByProduct"
  }
}
