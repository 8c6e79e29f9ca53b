/*
 * Declares the database entry point as a Transacter that exposes one query object per table, so
 * statements from several of them can run inside a single transaction. The companion object
 * supplies the schema and a factory, and both delegate to the schema and newInstance extensions on
 * this interface's class.
 */
package uz.clubtime.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import uz.clubtime.db.composeApp.schema
import uz.clubtime.db.composeApp.newInstance

public interface TimeClubDb : Transacter {
  public val rejectedOpQueries: RejectedOpQueries

    public val barCategoryEntityQueries: BarCategoryEntityQueries

    public val debtEntryEntityQueries: DebtEntryEntityQueries

    public val debtorEntityQueries: DebtorEntityQueries

    public val expenseEntityQueries: ExpenseEntityQueries

    public val notificationEntityQueries: NotificationEntityQueries

    public val pendingOpQueries: PendingOpQueries

    public val productEntityQueries: ProductEntityQueries

    public val rentalItemEntityQueries: RentalItemEntityQueries

    public val saleEntityQueries: SaleEntityQueries

    public val sessionLogEntityQueries: SessionLogEntityQueries

    public val stationDesignEntityQueries: StationDesignEntityQueries

    public val stationEntityQueries: StationEntityQueries

    public val stationTypeEntityQueries: StationTypeEntityQueries

    public val stockBatchEntityQueries: StockBatchEntityQueries

    public val workShiftEntityQueries: WorkShiftEntityQueries

    public companion object {
        /**
         * Synchronous schema, used with a driver to create or migrate these tables.
         */
        public val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = TimeClubDb::class.schema

        /**
         * Lets callers write TimeClubDb(driver), passing that driver to newInstance.
         */
        public operator fun invoke(driver: SqlDriver): TimeClubDb =
            TimeClubDb::class.newInstance(driver)
    }
}
