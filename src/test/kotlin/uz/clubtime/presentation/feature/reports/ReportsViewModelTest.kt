package uz.clubtime.presentation.feature.reports

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.todayIn
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.SaleKind

/** The revenue report through ReportsViewModel over the real data sources and an in-memory db. */
class ReportsViewModelTest {
    private val rig = ReportsTestRig()

    @AfterTest
    fun tearDown() = rig.close()

    @Test
    fun salesExpensesAndDebtsOfTodayGiveTotalsSplitAndTopLists() = runBlocking<Unit> {
        val now = Clock.System.now()
        rig.sale("g1", SaleKind.GAME, now, 30_000, PayMethod.CASH, "st1", "PS-1")
        rig.sale("g2", SaleKind.GAME, now, 12_000, PayMethod.TRANSFER, "st2", "PS-2")
        rig.sale("b1", SaleKind.BAR, now, 10_000, PayMethod.CARD, "p1", "Cola", qty = 2)
        rig.expenses.add(5_000, ExpenseCategory.RENT, PayMethod.CASH, "", now)
        rig.debts.addDebt(null, "Ali", "", 7_000, PayMethod.CASH, "")
        val vm = rig.reportsViewModel()
        rig.observe(vm.state)

        // 30 000 + 12 000 in games and 10 000 at the bar make 52 000.
        val d = rig.await(vm.state) { it.data.total == 52_000L && it.data.expenseTotal == 5_000L && it.data.debts.givenTotal == 7_000L }.data
        assertEquals(42_000, d.gameTotal)
        assertEquals(10_000, d.barTotal)
        // Cash 30 000 (g1), card 10 000 (b1), transfer 12 000 (g2).
        assertEquals(listOf(30_000L, 10_000L, 12_000L), listOf(d.incomeCash, d.incomeCard, d.incomeTransfer))
        // Cash left: cash income less cash expense less the debt handed out in cash.
        assertEquals(30_000 - 5_000 - 7_000L, d.cashLeft)
        // Ordered by revenue: PS-1 at 30 000 ahead of PS-2 at 12 000.
        assertEquals(listOf("PS-1", "PS-2"), d.topStations.map { it.name })
        assertEquals("Cola", d.topProducts.single().name)
        assertEquals(2, d.topProducts.single().qty)
    }

    @Test
    fun customRangeCountsOnlyWhatLiesInsideIt() = runBlocking<Unit> {
        val tz = TimeZone.currentSystemDefault()
        // Three days back, so the noon sale falls outside the default range.
        val day = Clock.System.todayIn(tz).minus(DatePeriod(days = 3))
        val noon = LocalDateTime(day, LocalTime(12, 0)).toInstant(tz)
        rig.sale("old", SaleKind.GAME, noon, 20_000, PayMethod.CASH, "st1", "PS-1")
        rig.sale("new", SaleKind.GAME, Clock.System.now(), 9_000, PayMethod.CASH, "st1", "PS-1")
        val filter = ReportFilter()
        val vm = rig.reportsViewModel(filter)
        rig.observe(vm.state)
        // The default range counts only today's 9 000.
        rig.await(vm.state) { it.data.total == 9_000L }

        vm.onEvent(ReportsEvent.SetCustomRange(ReportSpan(day, day)))
        // The single custom day holds only the 20 000 noon sale.
        assertEquals(20_000, rig.await(vm.state) { it.range == ReportRange.CUSTOM && it.data.total == 20_000L }.data.total)
        // Hours 13–24 of the same day leave the noon sale out.
        vm.onEvent(ReportsEvent.SetCustomRange(ReportSpan(day, day, 13, 24)))
        rig.await(vm.state) { it.custom?.startHour == 13 && it.data.total == 0L }
        // The choice is kept in the shared filter for the next view model.
        assertEquals(ReportRange.CUSTOM, filter.range)
        // The hours of the span are kept in the filter as well.
        assertEquals(13, filter.custom?.startHour)
    }

    @Test
    fun reportWindowRules() {
        val tz = TimeZone.UTC
        val now = Instant.parse("2026-12-16T10:00:00Z") // a Wednesday
        fun at(d: String) = LocalDate.parse(d).atStartOfDayIn(tz)

        // Wednesday the 16th falls in the week that starts Monday the 14th; the week before starts
        // the 7th.
        val week = reportWindow(ReportRange.WEEK, null, tz, now)
        assertEquals(at("2026-12-14") to at("2026-12-07"), week.start to week.prevStart)
        // The month starts on the 1st, and the month before on November 1st.
        val month = reportWindow(ReportRange.MONTH, null, tz, now)
        assertEquals(at("2026-12-01") to at("2026-11-01"), month.start to month.prevStart)
        assertTrue(reportWindow(ReportRange.TODAY, null, tz, now).includesNow)

        // Whole days: both ends inclusive, the previous window is as many days before.
        val days = reportWindow(ReportRange.CUSTOM, ReportSpan(LocalDate.parse("2026-12-12"), LocalDate.parse("2026-12-10")), tz, now)
        assertEquals(listOf(at("2026-12-10"), at("2026-12-13"), at("2026-12-07")), listOf(days.start, days.endExclusive, days.prevStart))
        assertFalse(days.includesNow)

        // Hours: the previous window has the same length and ends at the start.
        val hours = reportWindow(ReportRange.CUSTOM, ReportSpan(LocalDate.parse("2026-12-16"), LocalDate.parse("2026-12-16"), 18, 22), tz, now)
        // 18:00–22:00 is 4 hours, so the previous window runs from 14:00 to 18:00.
        assertEquals(Instant.parse("2026-12-16T14:00:00Z"), hours.prevStart)
        assertTrue(hours.includesNow)
        // An end at or before the start on one day reads as the whole day.
        assertEquals(ReportSpan(LocalDate.parse("2026-12-16"), LocalDate.parse("2026-12-16")), ReportSpan(LocalDate.parse("2026-12-16"), LocalDate.parse("2026-12-16"), 22, 8).normalized())
    }
}
