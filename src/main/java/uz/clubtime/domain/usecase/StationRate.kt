package uz.clubtime.domain.usecase

import java.time.DayOfWeek
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.domain.model.PauseSpan
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.TariffRule

/**
 * Tariffs are checked in list order and the first active one wins; with none active the base
 * hourly rate applies.
 */
fun Station.rateAt(at: Instant, tz: TimeZone = TimeZone.currentSystemDefault()): Long {
    if (tariffs.isEmpty()) return rateHourly
    val ldt = at.toLocalDateTime(tz)
    val minute = ldt.hour * 60 + ldt.minute
    val day = ldt.dayOfWeek.isoDayNumber // 1=Mon..7=Sun
    val prevDay = if (day == 1) 7 else day - 1
    for (t in tariffs) {
        if (t.rateHourly <= 0 || t.days == 0) continue
        val active = (t.coversDay(day) && t.coversMinute(minute)) ||
            (t.wrapsMidnight && t.coversDay(prevDay) && minute < t.endMin)
        if (active) return t.rateHourly
    }
    return rateHourly
}

/**
 * Cost of billing [seconds] of play that started at [from], accounting for tariff
 * windows crossed along the way. Paused stretches in [pauses] are skipped at no
 * cost, and an upcoming pause start bounds a slice like a tariff boundary does.
 * Weights each slice by the rate at its start. Safety-bounded on runaway windows.
 */
fun Station.weightedRateSeconds(
    from: Instant,
    seconds: Long,
    tz: TimeZone = TimeZone.currentSystemDefault(),
    pauses: List<PauseSpan> = emptyList(),
): Long {
    if (seconds <= 0) return 0L
    if (tariffs.isEmpty()) return rateHourly * seconds

    var remaining = seconds
    var cur = from.epochSeconds // epoch-seconds cursor
    var total = 0L
    var guard = 0
    // The guard caps the loop at 10,000 slices, so a runaway boundary search stops with a partial
    // total rather than hanging.
    while (remaining > 0 && guard++ < 10_000) {
        // Skip over a pause the cursor sits in (it adds zero cost).
        val inPause = pauses.firstOrNull { it.from <= cur && (it.to ?: Long.MAX_VALUE) > cur }
        if (inPause != null) {
            // An open-ended pause means play has stopped, so no remaining seconds can be billed.
            val to = inPause.to ?: break // open-ended = currently paused, no active play left
            cur = to
            continue
        }
        val at = Instant.fromEpochSeconds(cur)
        val rate = rateAt(at, tz)
        // Upcoming pause starts bound this stretch like tariff boundaries do.
        val nextPauseFrom = pauses.filter { it.from > cur }.minOfOrNull { it.from } ?: Long.MAX_VALUE
        val next = minOf(nextTariffBoundary(at, tz), nextPauseFrom)
        // Each slice ends at the nearer of a tariff boundary or a pause start, so a single rate
        // applies across it.
        val chunk = minOf(next - cur, remaining)
        total += rate * chunk
        remaining -= chunk
        cur += chunk
    }
    return total
}

/**
 * Inverse of [weightedRateSeconds]: how many minutes do [budget] buy when billed
 * from [from] under the station's tariff windows? Each slice is billed at the rate
 * of its own time of day, so a block that straddles a tariff boundary is not all
 * priced at the starting rate.
 */
fun Station.minutesForBudget(
    from: Instant,
    budget: Long,
    tz: TimeZone = TimeZone.currentSystemDefault(),
): Long {
    if (budget <= 0) return 0
    if (tariffs.isEmpty()) {
        if (rateHourly <= 0) return 0
        // ceil(budget·60 / rate), exact integers.
        return (budget * 60 + rateHourly - 1) / rateHourly
    }
    // Budget is scaled by 3600 so it can be compared with rate times seconds; e.g. budget 10 at
    // rate 60 gives 600 seconds, which is 10 minutes.
    var remaining = budget * 3600 // c-seconds (rate is per hour = 3600 c-s)
    var cur = from.epochSeconds
    var sec = 0L
    var guard = 0
    while (remaining > 0 && guard++ < 10_000) {
        val at = Instant.fromEpochSeconds(cur)
        val rate = rateAt(at, tz)
        // A free or unpriced window would never use up the budget, so the result is 0.
        if (rate <= 0) return 0
        val next = nextTariffBoundary(at, tz)
        val span = next - cur
        val cost = rate * span
        if (cost >= remaining) {
            // Rounds up, so the budget always covers at least its cost.
            sec += (remaining + rate - 1) / rate // ceil(remaining / rate)
            remaining = 0
        } else {
            sec += span
            remaining -= cost
            cur = next
        }
    }
    // Seconds round up to whole minutes; 61 seconds counts as 2 minutes.
    return (sec + 59) / 60
}

/** Next instant (epoch s) strictly after [at] at which the tariff's rate may change. */
private fun Station.nextTariffBoundary(at: Instant, tz: TimeZone): Long {
    val ldt = at.toLocalDateTime(tz)
    val nowSec = at.epochSeconds
    var best = Long.MAX_VALUE
    fun offer(day: LocalDate, minute: Int) {
        val m = minute.coerceIn(0, 24 * 60)
        // A minute of 1440 means midnight at the end of the day, so it moves to 00:00 of the
        // following day.
        val d = if (m == 24 * 60) day.plus(1, DateTimeUnit.DAY) else day
        val t = LocalTime(if (m == 24 * 60) 0 else m / 60, if (m == 24 * 60) 0 else m % 60)
        val sec = LocalDateTime(d, t).toInstant(tz).epochSeconds
        if (sec > nowSec && sec < best) best = sec
    }
    val today = ldt.date
    val tomorrow = today.plus(1, DateTimeUnit.DAY)
    // Offering the next midnight means a boundary always exists, so the caller's loop keeps moving
    // forward.
    offer(tomorrow, 0) // at minimum, the next midnight bounds every day-level rate change
    for (t in tariffs) {
        for (d in listOf(today, tomorrow)) {
            offer(d, t.startMin)
            offer(d, t.endMin)
        }
    }
    // This fallback is only reached when no candidate lies after now; it moves the cursor one day
    // ahead.
    return if (best == Long.MAX_VALUE) nowSec + 86_400 else best
}

/** Bit for [day] in a tariff's day mask (Monday = bit 0). */
fun tariffDayBit(day: DayOfWeek): Int = 1 shl (day.isoDayNumber - 1)

val TariffRule.isUsable: Boolean
    get() = days != 0 && rateHourly > 0
