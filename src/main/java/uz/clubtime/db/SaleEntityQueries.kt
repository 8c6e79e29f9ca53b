/*
 * Reads, aggregates and writes rows of the SQLite table SaleEntity through an SqlDriver, and
 * returns each read as a Query that callers can run once or observe. Every read comes in two
 * forms: a generic one that takes a mapper receiving the columns by position, and an overload that
 * builds the matching row class from them. Reads with parameters are backed by private inner Query
 * classes that bind their arguments when the query runs and register listeners under the key
 * "SaleEntity". Each write runs its statement and then calls notifyQueries with that same key, so
 * every observed query in this class re-runs after any insert, upsert, delete or remap.
 */
package uz.clubtime.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which holds the driver and provides the transaction support and the
 * notifyQueries call used after every write.
 */
class SaleEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives the twelve columns in SELECT order, and cursor index i is the i-th listed
   * column. Reordering the SQL without reordering the reads would hand values to the wrong
   * parameters. ORDER BY ts DESC puts the newest rows first. The Query factory gets the table list
   * arrayOf("SaleEntity"), which tells it which notifications should make it re-run.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    ts: Long,
    kind: String,
    refId: String?,
    name: String?,
    amount: Long,
    qty: Long,
    cost: Long,
    payMethod: String?,
    receiptId: String?,
    productName: String?,
    stationCategory: String?,
  ) -> T): Query<T> = Query(703225779, arrayOf("SaleEntity"), driver, "SaleEntity.sq", "selectAll",
      "SELECT SaleEntity.id, SaleEntity.ts, SaleEntity.kind, SaleEntity.refId, SaleEntity.name, SaleEntity.amount, SaleEntity.qty, SaleEntity.cost, SaleEntity.payMethod, SaleEntity.receiptId, SaleEntity.productName, SaleEntity.stationCategory FROM SaleEntity ORDER BY ts DESC"
      ) {
    // Columns read with !! (id, ts, kind, amount, qty, cost) are treated as never NULL, and a NULL
    // in any of them throws NullPointerException during mapping. The other six are passed on as
    // nullable values.
    mapper(
      it.getString(0)!!,
      it.getLong(1)!!,
      it.getString(2)!!,
      it.getString(3),
      it.getString(4),
      it.getLong(5)!!,
      it.getLong(6)!!,
      it.getLong(7)!!,
      it.getString(8),
      it.getString(9),
      it.getString(10),
      it.getString(11)
    )
  }

  public fun selectAll(): Query<SaleEntity> = selectAll { id, ts, kind, refId, name, amount, qty,
      cost, payMethod, receiptId, productName, stationCategory ->
    SaleEntity(
      id,
      ts,
      kind,
      refId,
      name,
      amount,
      qty,
      cost,
      payMethod,
      receiptId,
      productName,
      stationCategory
    )
  }

  /**
   * Returns rows whose ts is at or after the argument, with no upper bound, newest first. For
   * example, ts = 1000 includes a row at 1000 but not one at 999. SelectSinceQuery holds the SQL
   * and binds the value each time the query runs.
   */
  public fun <T : Any> selectSince(ts: Long, mapper: (
    id: String,
    ts: Long,
    kind: String,
    refId: String?,
    name: String?,
    amount: Long,
    qty: Long,
    cost: Long,
    payMethod: String?,
    receiptId: String?,
    productName: String?,
    stationCategory: String?,
  ) -> T): Query<T> = SelectSinceQuery(ts) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * The mapper's timestamp parameter is named ts_ only because the outer argument already uses the
   * name ts.
   */
  public fun selectSince(ts: Long): Query<SaleEntity> = selectSince(ts) { id, ts_, kind, refId,
      name, amount, qty, cost, payMethod, receiptId, productName, stationCategory ->
    SaleEntity(
      id,
      ts_,
      kind,
      refId,
      name,
      amount,
      qty,
      cost,
      payMethod,
      receiptId,
      productName,
      stationCategory
    )
  }

  /**
   * Returns only rows whose kind is 'BAR' in the half-open window ts <= row.ts < ts_, newest
   * first, with at most `value` rows. Example: ts = 1000, ts_ = 2000, value = 50 returns up to 50
   * BAR rows stamped 1000 to 1999, and a row at exactly 2000 is left out.
   */
  public fun <T : Any> selectBarBetween(
    ts: Long,
    ts_: Long,
    `value`: Long,
    mapper: (
      id: String,
      ts: Long,
      kind: String,
      refId: String?,
      name: String?,
      amount: Long,
      qty: Long,
      cost: Long,
      payMethod: String?,
      receiptId: String?,
      productName: String?,
      stationCategory: String?,
    ) -> T,
  ): Query<T> = SelectBarBetweenQuery(ts, ts_, `value`) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  public fun selectBarBetween(
    ts: Long,
    ts_: Long,
    `value`: Long,
  ): Query<SaleEntity> = selectBarBetween(ts, ts_, `value`) { id, ts__, kind, refId, name, amount,
      qty, cost, payMethod, receiptId, productName, stationCategory ->
    SaleEntity(
      id,
      ts__,
      kind,
      refId,
      name,
      amount,
      qty,
      cost,
      payMethod,
      receiptId,
      productName,
      stationCategory
    )
  }

  /**
   * Groups the window [ts, ts_) by kind and returns one row per kind with summed amount, qty and
   * cost plus a row count. A kind with no rows in the window does not appear. The sums arrive as
   * nullable Long, while cnt is read with !! because COUNT(*) always yields a number.
   */
  public fun <T : Any> reportSumByKind(
    ts: Long,
    ts_: Long,
    mapper: (
      kind: String,
      amount: Long?,
      qty: Long?,
      cost: Long?,
      cnt: Long,
    ) -> T,
  ): Query<T> = ReportSumByKindQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4)!!
    )
  }

  public fun reportSumByKind(ts: Long, ts_: Long): Query<ReportSumByKind> =
      reportSumByKind(ts, ts_) { kind, amount, qty, cost, cnt ->
    ReportSumByKind(
      kind,
      amount,
      qty,
      cost,
      cnt
    )
  }

  /**
   * Sums amount over [ts, ts_). An aggregate without GROUP BY always returns exactly one row, and
   * COALESCE turns the NULL sum of an empty window into 0. That is why the single column can be
   * read with !!.
   */
  public fun reportTotal(ts: Long, ts_: Long): Query<Long> = ReportTotalQuery(ts, ts_) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Buckets the window [ts, ts_) by local hour of day, 0 to 23. Only hours that contain rows are
   * returned, so a caller that wants all 24 hours must fill the gaps itself.
   */
  public fun <T : Any> reportHourly(
    ts: Long,
    ts_: Long,
    mapper: (hour: Long, amount: Long?) -> T,
  ): Query<T> = ReportHourlyQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)
    )
  }

  public fun reportHourly(ts: Long, ts_: Long): Query<ReportHourly> = reportHourly(ts, ts_) { hour,
      amount ->
    ReportHourly(
      hour,
      amount
    )
  }

  /**
   * Sums amount for BAR rows with a NULL name in [ts, ts_). It is the counterpart of
   * reportBarByStation, which covers BAR rows with a non-NULL name. If the stations there add up
   * to 700 and this returns 300, the BAR amount from reportSumByKind over the same window is 1000.
   */
  public fun reportBarWalkIn(ts: Long, ts_: Long): Query<Long> = ReportBarWalkInQuery(ts, ts_) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns one row per non-NULL refId among GAME rows in [ts, ts_), with its row count and summed
   * amount. GAME rows without a refId are excluded, so the counts here can add up to less than the
   * GAME count in reportSumByKind.
   */
  public fun <T : Any> reportGameByStation(
    ts: Long,
    ts_: Long,
    mapper: (
      refId: String,
      name: String?,
      stationCategory: String?,
      cnt: Long,
      amount: Long?,
    ) -> T,
  ): Query<T> = ReportGameByStationQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun reportGameByStation(ts: Long, ts_: Long): Query<ReportGameByStation> =
      reportGameByStation(ts, ts_) { refId, name, stationCategory, cnt, amount ->
    ReportGameByStation(
      refId,
      name,
      stationCategory,
      cnt,
      amount
    )
  }

  public fun <T : Any> reportBarByStation(
    ts: Long,
    ts_: Long,
    mapper: (name: String, amount: Long?) -> T,
  ): Query<T> = ReportBarByStationQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)
    )
  }

  public fun reportBarByStation(ts: Long, ts_: Long): Query<ReportBarByStation> =
      reportBarByStation(ts, ts_) { name, amount ->
    ReportBarByStation(
      name,
      amount
    )
  }

  /**
   * Returns one row per non-NULL refId among BAR rows in [ts, ts_), with summed qty, amount and
   * cost. A BAR row with a NULL refId counts in reportSumByKind but in no row here.
   */
  public fun <T : Any> reportBarByProduct(
    ts: Long,
    ts_: Long,
    mapper: (
      refId: String,
      productName: String?,
      qty: Long?,
      amount: Long?,
      cost: Long?,
    ) -> T,
  ): Query<T> = ReportBarByProductQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4)
    )
  }

  public fun reportBarByProduct(ts: Long, ts_: Long): Query<ReportBarByProduct> =
      reportBarByProduct(ts, ts_) { refId, productName, qty, amount, cost ->
    ReportBarByProduct(
      refId,
      productName,
      qty,
      amount,
      cost
    )
  }

  /**
   * Unlike the report queries, the shift queries use a closed window ts <= row.ts <= ts_. A sale
   * stamped exactly at ts_ is therefore counted here but not by reportSumByKind with the same
   * bounds.
   */
  public fun <T : Any> shiftByKind(
    ts: Long,
    ts_: Long,
    mapper: (
      kind: String,
      amount: Long?,
      cnt: Long,
    ) -> T,
  ): Query<T> = ShiftByKindQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2)!!
    )
  }

  public fun shiftByKind(ts: Long, ts_: Long): Query<ShiftByKind> = shiftByKind(ts, ts_) { kind,
      amount, cnt ->
    ShiftByKind(
      kind,
      amount,
      cnt
    )
  }

  /**
   * payMethod is read without !!, so rows whose payMethod is NULL come back as one group with a
   * null key rather than being dropped.
   */
  public fun <T : Any> shiftByPay(
    ts: Long,
    ts_: Long,
    mapper: (payMethod: String?, amount: Long?) -> T,
  ): Query<T> = ShiftByPayQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)
    )
  }

  public fun shiftByPay(ts: Long, ts_: Long): Query<ShiftByPay> = shiftByPay(ts, ts_) { payMethod,
      amount ->
    ShiftByPay(
      payMethod,
      amount
    )
  }

  /**
   * Splits each BAR product into slices by unit price, with one row per (refId, unit) pair. Rows
   * with qty 0 or less are excluded, so the quantities here can add up to less than
   * reportBarByProduct's.
   */
  public fun <T : Any> reportBarSlices(
    ts: Long,
    ts_: Long,
    mapper: (
      refId: String,
      unit: Long,
      qty: Long?,
      amount: Long?,
      cost: Long?,
    ) -> T,
  ): Query<T> = ReportBarSlicesQuery(ts, ts_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4)
    )
  }

  public fun reportBarSlices(ts: Long, ts_: Long): Query<ReportBarSlices> =
      reportBarSlices(ts, ts_) { refId, unit, qty, amount, cost ->
    ReportBarSlices(
      refId,
      unit,
      qty,
      amount,
      cost
    )
  }

  /**
   * Bind indices start at 0 and follow the column list. The 12 passed to execute is the parameter
   * count and must match the number of placeholders. With a plain INSERT, SQLite rejects a row
   * that clashes with a uniqueness constraint; execute then throws and notifyQueries is never
   * reached.
   */
  public fun insertSale(
    id: String,
    ts: Long,
    kind: String,
    refId: String?,
    name: String?,
    amount: Long,
    qty: Long,
    cost: Long,
    payMethod: String?,
    receiptId: String?,
    productName: String?,
    stationCategory: String?,
  ) {
    driver.execute(-1_347_157_070,
        """INSERT INTO SaleEntity(id, ts, kind, refId, name, amount, qty, cost, payMethod, receiptId, productName, stationCategory) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 12) {
          bindString(0, id)
          bindLong(1, ts)
          bindString(2, kind)
          bindString(3, refId)
          bindString(4, name)
          bindLong(5, amount)
          bindLong(6, qty)
          bindLong(7, cost)
          bindString(8, payMethod)
          bindString(9, receiptId)
          bindString(10, productName)
          bindString(11, stationCategory)
        }
    // Notification comes after the statement, so listeners re-query data that already contains the
    // new row.
    notifyQueries(-1_347_157_070) { emit ->
      emit("SaleEntity")
    }
  }

  /**
   * Deletes every row. Observed list queries then re-run and come back empty, while reportTotal
   * and reportBarWalkIn return 0 because of their COALESCE.
   */
  public fun clearAll() {
    driver.execute(1_699_592_614, """DELETE FROM SaleEntity""", 0)
    notifyQueries(1_699_592_614) { emit ->
      emit("SaleEntity")
    }
  }

  /**
   * INSERT OR REPLACE makes SQLite delete any row that clashes on a uniqueness constraint and
   * write this one in its place. The call therefore creates or overwrites, where insertSale would
   * fail on the same input.
   */
  public fun upsertSale(
    id: String,
    ts: Long,
    kind: String,
    refId: String?,
    name: String?,
    amount: Long,
    qty: Long,
    cost: Long,
    payMethod: String?,
    receiptId: String?,
    productName: String?,
    stationCategory: String?,
  ) {
    driver.execute(1_269_706_536,
        """INSERT OR REPLACE INTO SaleEntity(id, ts, kind, refId, name, amount, qty, cost, payMethod, receiptId, productName, stationCategory) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 12) {
          bindString(0, id)
          bindLong(1, ts)
          bindString(2, kind)
          bindString(3, refId)
          bindString(4, name)
          bindLong(5, amount)
          bindLong(6, qty)
          bindLong(7, cost)
          bindString(8, payMethod)
          bindString(9, receiptId)
          bindString(10, productName)
          bindString(11, stationCategory)
        }
    notifyQueries(1_269_706_536) { emit ->
      emit("SaleEntity")
    }
  }

  /**
   * Moves every row whose refId equals the second argument over to the first argument. For
   * example, remapRefId("b", "a") turns all rows with refId "a" into "b". Because the statement
   * text changes with refId_, execute gets null instead of a fixed identifier, while notifyQueries
   * still gets one.
   */
  public fun remapRefId(refId: String?, refId_: String?) {
    // A null old refId needs IS, since = never matches NULL.
    driver.execute(null,
        """UPDATE SaleEntity SET refId = ? WHERE refId ${if (refId_ == null) "IS" else "="} ?""", 2) {
          bindString(0, refId)
          // refId_ is bound in both branches. In the IS branch the bound null gives refId IS NULL,
          // which matches the rows that have no refId.
          bindString(1, refId_)
        }
    notifyQueries(-943_683_241) { emit ->
      emit("SaleEntity")
    }
  }

  /**
   * Keeps the lower bound as a field and registers listeners under "SaleEntity", the same key the
   * writers emit, so observers of selectSince re-run after each write.
   */
  private inner class SelectSinceQuery<out T : Any>(
    public val ts: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * The statement runs again on every execution and reads ts from the field at that moment. The
     * trailing 1 is the parameter count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_506_647_244,
        """SELECT SaleEntity.id, SaleEntity.ts, SaleEntity.kind, SaleEntity.refId, SaleEntity.name, SaleEntity.amount, SaleEntity.qty, SaleEntity.cost, SaleEntity.payMethod, SaleEntity.receiptId, SaleEntity.productName, SaleEntity.stationCategory FROM SaleEntity WHERE ts >= ? ORDER BY ts DESC""", mapper, 1) {
      bindLong(0, ts)
    }

    /**
     * This label identifies the query when it is printed or logged.
     */
    override fun toString(): String = "SaleEntity.sq:selectSince"
  }

  private inner class SelectBarBetweenQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * The window bounds fill the first two placeholders and `value` fills LIMIT. In SQLite, LIMIT
     * 0 returns no rows and a negative LIMIT removes the cap.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_205_722_659,
        """SELECT SaleEntity.id, SaleEntity.ts, SaleEntity.kind, SaleEntity.refId, SaleEntity.name, SaleEntity.amount, SaleEntity.qty, SaleEntity.cost, SaleEntity.payMethod, SaleEntity.receiptId, SaleEntity.productName, SaleEntity.stationCategory FROM SaleEntity WHERE kind = 'BAR' AND ts >= ? AND ts < ? ORDER BY ts DESC LIMIT ?""", mapper, 3) {
      bindLong(0, ts)
      bindLong(1, ts_)
      bindLong(2, value)
    }

    override fun toString(): String = "SaleEntity.sq:selectBarBetween"
  }

  private inner class ReportSumByKindQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * trimMargin removes the leading "|" margins, so the multi-line SQL reaches the driver as
     * plain text. The column order kind, amount, qty, cost, cnt must match the cursor indexes 0 to
     * 4 read in reportSumByKind.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(636_972_560,
        """
    |SELECT kind, SUM(amount) AS amount, SUM(qty) AS qty, SUM(cost) AS cost, COUNT(*) AS cnt
    |FROM SaleEntity WHERE ts >= ? AND ts < ? GROUP BY kind
    """.trimMargin(), mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:reportSumByKind"
  }

  private inner class ReportTotalQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_045_743_518,
        """SELECT COALESCE(SUM(amount), 0) FROM SaleEntity WHERE ts >= ? AND ts < ?""", mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:reportTotal"
  }

  private inner class ReportHourlyQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * strftime with 'unixepoch' reads ts as seconds since 1970, and 'localtime' shifts it to the
     * device's time zone before '%H' takes the two-digit hour. The CAST turns "09" into 9.
     * Example: a sale at 14:35 local time lands in hour 14.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_009_774_423,
        """
    |SELECT CAST(strftime('%H', ts, 'unixepoch', 'localtime') AS INTEGER) AS hour, SUM(amount) AS amount
    |FROM SaleEntity WHERE ts >= ? AND ts < ? GROUP BY hour
    """.trimMargin(), mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:reportHourly"
  }

  private inner class ReportBarWalkInQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_525_041_691,
        """
    |SELECT COALESCE(SUM(amount), 0) FROM SaleEntity
    |WHERE kind = 'BAR' AND name IS NULL AND ts >= ? AND ts < ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:reportBarWalkIn"
  }

  private inner class ReportGameByStationQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * name is not aggregated, so SQLite takes it from one row of the group. MAX(stationCategory)
     * returns the greatest non-NULL category, so a group reports a category whenever any of its
     * rows has one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_303_995_237,
        """
    |SELECT refId, name, MAX(stationCategory) AS stationCategory, COUNT(*) AS cnt, SUM(amount) AS amount
    |FROM SaleEntity WHERE kind = 'GAME' AND refId IS NOT NULL AND ts >= ? AND ts < ?
    |GROUP BY refId
    """.trimMargin(), mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:reportGameByStation"
  }

  private inner class ReportBarByStationQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * The name IS NOT NULL filter ensures that the name column, read with !! in
     * reportBarByStation, is never NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_900_072_848,
        """
    |SELECT name, SUM(amount) AS amount
    |FROM SaleEntity WHERE kind = 'BAR' AND name IS NOT NULL AND ts >= ? AND ts < ?
    |GROUP BY name
    """.trimMargin(), mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:reportBarByStation"
  }

  private inner class ReportBarByProductQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * MAX(productName) returns a non-NULL name whenever any row of the product has one, so a
     * product whose earlier rows lack the name still gets one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-312_411_093,
        """
    |SELECT refId, MAX(productName) AS productName, SUM(qty) AS qty, SUM(amount) AS amount, SUM(cost) AS cost
    |FROM SaleEntity WHERE kind = 'BAR' AND refId IS NOT NULL AND ts >= ? AND ts < ?
    |GROUP BY refId
    """.trimMargin(), mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:reportBarByProduct"
  }

  private inner class ReportBarSlicesQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * amount / qty is integer division on integer columns and truncates, and qty > 0 keeps the
     * divisor positive. Example: rows (amount 1000, qty 2) and (amount 1500, qty 3) both give unit
     * 500 and merge into one slice with qty 5 and amount 2500. A row (amount 1000, qty 3) gives
     * unit 333 and forms its own slice.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_420_587_630,
        """
    |SELECT refId, (amount / qty) AS unit, SUM(qty) AS qty, SUM(amount) AS amount, SUM(cost) AS cost
    |FROM SaleEntity WHERE kind = 'BAR' AND refId IS NOT NULL AND qty > 0 AND ts >= ? AND ts < ?
    |GROUP BY refId, unit
    """.trimMargin(), mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:reportBarSlices"
  }

  private inner class ShiftByKindQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * The second comparison is <=, which makes this window inclusive at both ends.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(297_744_603,
        """
    |SELECT kind, SUM(amount) AS amount, COUNT(*) AS cnt
    |FROM SaleEntity WHERE ts >= ? AND ts <= ? GROUP BY kind
    """.trimMargin(), mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:shiftByKind"
  }

  private inner class ShiftByPayQuery<out T : Any>(
    public val ts: Long,
    public val ts_: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("SaleEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("SaleEntity", listener = listener)
    }

    /**
     * GROUP BY payMethod gives NULL its own group, and ShiftByPay receives that group with a null
     * payMethod.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-406_032_767,
        """
    |SELECT payMethod, SUM(amount) AS amount
    |FROM SaleEntity WHERE ts >= ? AND ts <= ? GROUP BY payMethod
    """.trimMargin(), mapper, 2) {
      bindLong(0, ts)
      bindLong(1, ts_)
    }

    override fun toString(): String = "SaleEntity.sq:shiftByPay"
  }
}
