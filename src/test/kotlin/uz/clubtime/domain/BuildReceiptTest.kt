/*
 * Gives BuildReceiptUseCase a station billed at 60 000 per hour and an hourly session with one bar
 * line, one rental and one recorded lap. It checks the formatted receipt fields and money totals
 * in UTC with English strings. A second case shows a discount larger than the time charge cut down
 * to it.
 */
package uz.clubtime.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import uz.clubtime.core.i18n.EnStrings
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.Checkpoint
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.RentalLine
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.usecase.BuildReceiptUseCase

class BuildReceiptTest {
    private val start = Instant.parse("2026-01-05T18:20:00Z")
    private val station = Station("s1", "PS-1", StationType.PLAYSTATION, rateHourly = 60_000)
    private val session = Session(
        "s1", start, PlanType.HOURLY,
        barTab = listOf(BarLine("p", 1, 12_000)),
        rentals = listOf(RentalLine("r", "cue", "Cue", 2, 6_000, startedAt = start.epochSeconds)),
        laps = listOf(Checkpoint(start.epochSeconds + 3_600, charge = 60_000, playedSec = 3_600)),
    )
    private val build = BuildReceiptUseCase()

    @Test
    fun receiptCarriesTheBillClockTimesAndLines() {
        // 105 minutes at 60 000/h gives 105 000. The cue rental is 2 × 105 min × 6 000/h = 21 000.
        // So the total is 105 000 + 12 000 + 21 000 − 5 000 = 133 000.
        val r = build(station, session, start + 105.minutes, 5_000, PayMethod.CARD, EnStrings, TimeZone.UTC)
        assertEquals(listOf("PS-1", "18:20", "20:05", "1 h 45 min", "Card", "05.01.2026"),
            listOf(r.stationName, r.startClock, r.endClock, r.durationText, r.payLabel, r.dateText))
        assertEquals(listOf(105_000L, 12_000L, 21_000L, 5_000L, 133_000L),
            listOf(r.gameCost, r.barTotal, r.rentalTotal, r.discount, r.total))
        assertEquals(listOf("Cue x 2  01:45:00  ${formatMoney(21_000)}"), r.rentalLines)
        // The first lap ends at the checkpoint with its stored charge; the second covers the
        // remaining 45 minutes, 45 000 at 60 000/h.
        assertEquals(listOf("Lap 1  01:00:00  ${formatMoney(60_000)}", "Lap 2  00:45:00  ${formatMoney(45_000)}"), r.lapLines)
        assertEquals(emptyList(), r.segmentLines)
    }

    @Test
    fun shortSessionsShowMinutesOnlyAndTheDiscountNeverExceedsTheTimeCharge() {
        val r = build(station, session.copy(rentals = emptyList()), start + 40.minutes, 90_000, PayMethod.CASH, EnStrings, TimeZone.UTC)
        assertEquals("40 min", r.durationText)
        // The time charge is 40 min at 60 000/h = 40 000, so the 90 000 discount is held to 40
        // 000.
        assertEquals(40_000, r.discount)
        assertEquals(12_000, r.total) // only the bar is left to pay
    }
}
