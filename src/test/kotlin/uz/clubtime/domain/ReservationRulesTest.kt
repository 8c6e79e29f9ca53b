/*
 * Tests ReservationRules, the pure checks behind bookings. Now is fixed at 10:00 UTC, and one
 * booking r1 holds s1 from 10:30 for 90 minutes. The cases cover draft validation order, clashes
 * between half-open windows, the pre-start warning and start grace, listing by day, and clamping
 * of start times on today.
 */
package uz.clubtime.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationDraft
import uz.clubtime.domain.model.ReservationStatus
import uz.clubtime.domain.usecase.ReservationRules
import uz.clubtime.domain.usecase.ReservationRules.DraftError

class ReservationRulesTest {
    private val now = Instant.parse("2026-01-05T10:00:00Z")
    private val booked = Reservation("r1", "s1", "Ali", startsAt = now + 30.minutes, durationMin = 90)
    private fun draft(at: Instant, dur: Int = 60, name: String = "Vali", station: String = "s1") =
        ReservationDraft(station, name, startsAt = at, durationMin = dur)

    @Test
    fun draftsAreValidatedInOrder() {
        // The blank name is reported before the duration is looked at.
        assertEquals(DraftError.NAME_REQUIRED, ReservationRules.validate(draft(now, dur = 5, name = " "), now, 7))
        assertEquals(DraftError.DURATION, ReservationRules.validate(draft(now, dur = 10), now, 7))
        // Six minutes in the past is refused while four passes below; 8 days ahead is past the
        // 7-day horizon given as the last argument.
        assertEquals(DraftError.PAST, ReservationRules.validate(draft(now - 6.minutes), now, 7))
        assertEquals(DraftError.TOO_FAR, ReservationRules.validate(draft(now + 8.days), now, 7))
        // A zero duration is accepted as valid.
        assertNull(ReservationRules.validate(draft(now - 4.minutes, dur = 0), now, 7)) // within the past tolerance
    }

    @Test
    fun onlyOpenBookingsOfTheSameStationClashWithinHalfOpenWindows() {
        val items = listOf(booked)
        // The draft 11:30–12:30 overlaps r1's 10:30–12:00.
        assertEquals(booked, ReservationRules.clashes(items, draft(now + 90.minutes)))
        // An open-ended draft from 09:00 reaches past r1's 10:30 start.
        assertEquals(booked, ReservationRules.clashes(items, draft(now - 60.minutes, dur = 0))) // no duration = 12 h
        assertNull(ReservationRules.clashes(items, draft(now + 120.minutes))) // starts as r1 ends
        assertNull(ReservationRules.clashes(items, draft(now + 90.minutes), excludeId = "r1"))
        assertNull(ReservationRules.clashes(items, draft(now + 90.minutes, station = "s2")))
        assertNull(ReservationRules.clashes(listOf(booked.copy(status = ReservationStatus.CANCELLED)), draft(now + 90.minutes)))
    }

    @Test
    fun warningStartAndGraceWindows() {
        val items = listOf(booked)
        // r1 starts 30 minutes after now, close enough to be warned about.
        assertEquals(booked, ReservationRules.warningFor(items, "s1", now, graceMin = 15))
        assertNull(ReservationRules.warningFor(items, "s1", now - 31.minutes, graceMin = 15)) // more than 60 min ahead
        // Starting is allowed from 30 minutes before r1 until graceMin after it. 10:00 is exactly
        // 30 minutes early, 09:59 is 31 minutes early, and 10:45 is past 10:30 + 15.
        assertTrue(ReservationRules.startableNow(booked, now, graceMin = 15))
        assertFalse(ReservationRules.startableNow(booked, now - 1.minutes, graceMin = 15)) // over 30 min early
        assertFalse(ReservationRules.startableNow(booked, now + 45.minutes, graceMin = 15)) // grace ran out
        // At 10:45 r1's grace has run out, so it is no longer the next booking for s1.
        assertNull(ReservationRules.nextFor(items, "s1", now + 45.minutes, graceMin = 15))
        // r2 started an hour ago, so only r1 counts as upcoming.
        assertEquals(1, ReservationRules.upcomingCount(items + booked.copy(id = "r2", startsAt = now - 1.hours), now))
    }

    @Test
    fun daysListBookingsThatOverlapThemAndOpenEndedHoldsLastTwelveHours() {
        val late = Reservation("r3", "s1", "Ali", startsAt = Instant.parse("2026-01-05T23:00:00Z"), durationMin = 120)
        val tz = TimeZone.UTC
        // r3 runs from 23:00 on the 5th to 01:00 on the 6th, so it is listed on both days.
        assertEquals(listOf(late), ReservationRules.forDay(listOf(late), LocalDate(2026, 1, 6), tz))
        assertEquals(listOf(late), ReservationRules.forDay(listOf(late), LocalDate(2026, 1, 5), tz))
        assertEquals(late.startsAt + 12.hours, late.copy(durationMin = 0).endsAt)
        // An unknown wire status falls back to ACTIVE.
        assertEquals(ReservationStatus.ACTIVE, ReservationStatus.fromWire("bogus"))
    }

    @Test
    fun startTimesOnTodayAreClampedToTheNextStep() {
        val tz = TimeZone.UTC
        // 10:02 rounds up to 10:05. At 23:58 the next step would cross midnight, so 23:59 is
        // returned.
        assertEquals(LocalTime(10, 5), ReservationRules.earliestToday(now + 2.minutes, tz))
        assertEquals(LocalTime(23, 59), ReservationRules.earliestToday(Instant.parse("2026-01-05T23:58:00Z"), tz))
        // On today, a 09:00 start that has already passed is raised to now, 10:00; on tomorrow it
        // stays.
        assertEquals(LocalTime(10, 0), ReservationRules.clampStart(LocalDate(2026, 1, 5), LocalTime(9, 0), now, tz))
        assertEquals(LocalTime(9, 0), ReservationRules.clampStart(LocalDate(2026, 1, 6), LocalTime(9, 0), now, tz))
    }
}
