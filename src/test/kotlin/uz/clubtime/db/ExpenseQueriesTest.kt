/*
 * Writes three expenses into a fresh in-memory SQLite schema and checks the expense queries. It
 * covers a range read over a half-open time window, returned newest time first, and the range
 * total. It also covers a sum per payment method and deletion by id.
 */
package uz.clubtime.db

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ExpenseQueriesTest {
    private val db = TimeClubDb(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { TimeClubDb.Schema.create(it) })
    private val q = db.expenseEntityQueries

    @Test
    fun expensesAreReadBackByRangeSummedAndDeleted() {
        q.upsert("a", 1_000, 5_000, "RENT", "CASH", "", "s1", "u")
        q.upsert("b", 1_500, 2_000, "SALARY", "CARD", "", "s1", "u")
        q.upsert("c", 2_000, 9_000, "RENT", "CASH", "", "s2", "u") // on the upper bound: outside [1000, 2000)

        assertEquals(listOf("b", "a"), q.selectRange(1_000, 2_000).executeAsList().map { it.id })
        assertEquals(7_000L, q.total(1_000, 2_000).executeAsOne())
        // A range with no rows sums to 0, not null.
        assertEquals(0L, q.total(5_000, 6_000).executeAsOne())
        assertEquals(
            mapOf("CASH" to 5_000L, "CARD" to 2_000L),
            q.sumByMethod(1_000, 2_000).executeAsList().associate { it.payMethod to it.total },
        )

        q.deleteById("a")
        assertNull(q.byId("a").executeAsOneOrNull())
        assertEquals(2_000L, q.total(1_000, 2_000).executeAsOne())
        // Count ignores time, so it sees b and c.
        assertEquals(2L, q.count().executeAsOne())
    }
}
