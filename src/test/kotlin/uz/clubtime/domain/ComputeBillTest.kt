/*
 * Runs ComputeBillUseCase in UTC against a PS station priced at 60 000 per hour, with one case per
 * billing rule. The rules are whole-minute rounding, bar and rental totals, discount clamping,
 * pauses, tariff windows, plan changes with a carried charge, and transferred segments. It also
 * covers the helpers segmentRows and gameShares, which split the time charge per leg and the
 * revenue per leg. CapRules is checked too: it extends a time or money cap, or carries it into a
 * new segment.
 */
package uz.clubtime.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.PauseSpan
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.RentalLine
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.SessionSegment
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.TariffRule
import uz.clubtime.domain.usecase.CapRules
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.domain.usecase.gameShares
import uz.clubtime.domain.usecase.segmentRows

class ComputeBillTest {
    private val bill = ComputeBillUseCase(TimeZone.UTC)
    private val t0 = Instant.parse("2026-01-05T10:00:00Z")
    private val station = Station("s1", "PS-1", StationType.PLAYSTATION, rateHourly = 60_000, category = "PS")
    private fun session() = Session("s1", t0, PlanType.HOURLY)

    @Test
    fun billsWholeMinutesAddsBarAndRentalsAndClampsTheDiscountToTime() {
        val s = session().copy(
            barTab = listOf(BarLine("p", 2, 5_000)),
            rentals = listOf(RentalLine("r", "cue", "Cue", 2, 6_000, startedAt = t0.epochSeconds + 1_800)),
            discount = 100_000,
        )
        val b = bill(station, s, t0 + 90.minutes + 59.seconds)
        assertEquals(90_000, b.timeCharge) // 90 min 59 s bills as 90 min
        assertEquals(10_000, b.barTotal)
        assertEquals(12_000, b.rentalTotal) // 2 × 60 min × 6 000/h
        // The 100 000 discount is clamped to the 90 000 time charge, leaving the 10 000 bar plus
        // 12 000 rentals.
        assertEquals(90_000, b.effectiveDiscount)
        assertEquals(22_000, b.total)
    }

    @Test
    fun pausesStopTheClockForTimeAndRentals() {
        val s = session().copy(
            pausedSeconds = 600, pausedAt = t0 + 60.minutes,
            rentals = listOf(RentalLine("r", "cue", "Cue", 1, 6_000, startedAt = t0.epochSeconds)),
        )
        // The clock stopped at minute 60 with 600 s already paused, so 60 − 10 = 50 minutes bill
        // 50 000. The one cue bills 50 min × 6 000/h = 5 000.
        val b = bill(station, s, t0 + 120.minutes)
        assertEquals(50_000, b.timeCharge)
        assertEquals(5_000, b.rentalTotal)
    }

    @Test
    fun tariffWindowsPriceEachSliceAtItsRateAndSkipPausedStretches() {
        // An evening rule from 18:00 at 120 000/h; a session starting 17:30 straddles its start.
        val evening = station.copy(tariffs = listOf(TariffRule("evening", 127, 18 * 60, 0, 120_000)))
        val start = Instant.parse("2026-01-05T17:30:00Z")
        val s = Session("s1", start, PlanType.HOURLY)
        assertEquals(90_000, bill(evening, s, start + 60.minutes).timeCharge) // 30 min × 60k + 30 min × 120k

        // The pause covers minutes 15 to 45, 1 800 s matching pausedSeconds, so by minute 90 there
        // are 60 played minutes.
        val paused = s.copy(
            pausedSeconds = 1_800,
            pauses = listOf(PauseSpan(start.epochSeconds + 900, start.epochSeconds + 2_700)),
        )
        // 15 min before the pause at 60k, then 45 min after it at 120k
        assertEquals(105_000, bill(evening, paused, start + 90.minutes).timeCharge)
    }

    @Test
    fun aPlanChangeCarriesTheEarlierChargeAndBillsOnlyTheNewSegment() {
        // The plan changed at minute 30 with 40 000 carried. Only pause time after the change, 900
        // − 300 = 600 s, comes off the new segment's 60 minutes.
        val s = session().copy(
            rateChangedAt = t0 + 30.minutes, carriedCharge = 40_000,
            pausedSeconds = 900, pausedSecondsAtChange = 300,
        )
        assertEquals(90_000, bill(station, s, t0 + 90.minutes).timeCharge) // 40k + (60 − 10) min
    }

    @Test
    fun transferredSegmentsSplitTheChargeAndTheRevenue() {
        // The closed PC-1 leg ran the first 30 minutes and stores its own charge; the open PS-1
        // leg has no end yet.
        val closed = SessionSegment("a", "PC-1", 60_000, t0.epochSeconds, t0.epochSeconds + 1_800, 30_000, playedSec = 1_800)
        val open = SessionSegment("s1", "PS-1", 60_000, t0.epochSeconds + 1_800)
        val s = session().copy(segments = listOf(closed, open), rateChangedAt = t0 + 30.minutes, carriedCharge = 30_000)
        val now = t0 + 90.minutes
        val b = bill(station, s, now)
        assertEquals(90_000, b.timeCharge)
        assertEquals(60_000, b.currentCharge) // the closed leg is prior charge

        // The open leg is timed up to now: 3 600 s on PS-1 at 60 000/h = 60 000.
        val rows = segmentRows(s, now, b.timeCharge)
        assertEquals(listOf("PC-1" to 30_000L, "PS-1" to 60_000L), rows.map { it.stationName to it.charge })
        assertEquals(listOf(1_800L, 3_600L), rows.map { it.seconds })

        // 80 000 of revenue is split by each leg's share of the 90 000 charge: 80 000 × 30 000 /
        // 90 000 truncates to 26 666. The last leg gets 80 000 − 26 666 = 53 334.
        val shares = gameShares(station, listOf(closed, open.copy(charge = 60_000)), 90_000, 80_000)
        assertEquals(listOf(26_666L, 53_334L), shares.map { it.amount }) // the last share takes the remainder
        // The PC-1 leg comes back with an empty category and the PS-1 leg with the station's PS
        // category.
        assertEquals(listOf("", "PS"), shares.map { it.category })
    }

    @Test
    fun capsExtendAndCarryOver() {
        val time = Cap(CapType.TIME, untilClock = LocalTime(23, 30))
        // Adding 45 minutes to 23:30 wraps past midnight to 00:15.
        assertEquals(LocalTime(0, 15), CapRules.extend(time, addMinutes = 45)?.untilClock)
        assertEquals(70_000, CapRules.extend(Cap(CapType.MONEY, amount = 50_000), addAmount = 20_000)?.amount)
        // A zero extension, or any extension of a NONE cap, yields null.
        assertNull(CapRules.extend(time, addMinutes = 0))
        assertNull(CapRules.extend(Cap(CapType.NONE), addMinutes = 10))

        // A 50 000 money cap with 70 000 used in the segment carries over as 0, never negative; a
        // time cap passes through unchanged.
        assertEquals(0, CapRules.carryOver(Cap(CapType.MONEY, amount = 50_000), usedInSegment = 70_000).amount)
        assertEquals(time, CapRules.carryOver(time, usedInSegment = 70_000))
    }
}
