package uz.clubtime.presentation.feature.stations

import java.util.Locale

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.util.formatElapsed
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.playedSecondsAt
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.domain.usecase.currentSegmentPlayedSecondsAt
import uz.clubtime.domain.usecase.priorSegments
import uz.clubtime.domain.usecase.minutesForBudget
import uz.clubtime.domain.usecase.playedSecondsAt
import uz.clubtime.domain.usecase.rateAt

/** UI-ready display values for one station. */
data class StationDisplay(
    val timer: String,
    val cost: String,
    val rate: String,
    val hasReminder: Boolean,
    val reminderLabel: String,
    val reminderSub: String,
    val reminderProgress: Float,
    val isVip: Boolean,
    // Cap values; null when no cap applies.
    val cappedTotal: Long?,
    val capDurationMin: Long?,
    val capRemainingMin: Long?,
    val overshootMin: Long? = null,
    val prior: List<PriorSegment> = emptyList(),
    val currentSeg: PriorSegment? = null,
)

public fun priorLine(p: PriorSegment, s: Strings): String =
    "${p.stationName} · ${formatDurationShort(p.seconds / 60, s)} · ${formatMoney(p.charge)}"

/**
 * Collapsed-tile reminder line: just the target, without the label.
 */
public fun reminderLineTight(d: StationDisplay): String = d.reminderSub

/**
 * Station sheet reminder line: label and target, followed by the overshoot
 * ("+N min") once exceeded, otherwise by the minutes left when known.
 */
public fun reminderLine(d: StationDisplay, s: Strings): String {
    val head = listOf(d.reminderLabel, d.reminderSub).filter { it.isNotBlank() }.joinToString(" ")
    // Overshoot is checked first so the minutes left are hidden once the limit is passed.
    val tail = when {
        d.overshootMin != null -> "+${d.overshootMin} ${s.minutesShort}"
        d.capRemainingMin != null -> "${d.capRemainingMin} ${s.minutesShort} ${s.leftSuffix}"
        else -> null
    }
    return if (tail == null) head else "$head · $tail"
}

/**
 * The opened-for span and the used time as "opened | used". With seconds both
 * are elapsed clocks (the bare timer when there is no span); without seconds
 * both are shown as hours:minutes.
 */
public fun openedUsedTime(d: StationDisplay, withSeconds: Boolean = true): String {
    if (withSeconds) {
        val opened = d.capDurationMin?.let { formatElapsed(it * 60L) }
        return if (opened != null) "$opened | ${d.timer}" else d.timer
    }
    val total = d.capDurationMin
    // Reads hours and minutes back from the formatted timer; parts that do not parse count as 0.
    val parts = d.timer.split(":")
    val h = parts.getOrNull(0)?.toLongOrNull() ?: 0L
    val m = parts.getOrNull(1)?.toLongOrNull() ?: 0L
    // Seconds in the timer are dropped, so 01:05:59 shows as 1:05.
    val used = hmShort(h * 60 + m)
    return if (total != null) "${hmShort(total)}  |  $used" else used
}

/** Minutes as "h:mm". */
private fun hmShort(min: Long): String = "${min / 60}:${(min % 60).toString().padStart(2, '0')}"

/**
 * The opened-for span and the used time as separate parts so the tile can
 * style them independently. The span is null when there is none.
 */
public fun openedUsedParts(
    d: StationDisplay,
    withSeconds: Boolean = false,
): Pair<String?, String> {
    if (withSeconds) {
        val total = d.capDurationMin
        // Unlike the text form, the span is passed as null when absent rather than folded into the
        // timer.
        return (total?.let { formatElapsed(it * 60L) }) to d.timer
    }
    val parts = d.timer.split(":")
    val h = parts.getOrNull(0)?.toLongOrNull() ?: 0L
    val m = parts.getOrNull(1)?.toLongOrNull() ?: 0L
    val used = hmShort(h * 60 + m)
    val total = d.capDurationMin
    return (total?.let(::hmShort)) to used
}

/**
 * Label for when the session became active: the clock alone for today,
 * prefixed with "yesterday" for the previous calendar day, and with the
 * day and month further back.
 */
public fun activeAtLabel(startedAt: Instant, now: Instant, s: Strings): String {
    val tz = TimeZone.currentSystemDefault()
    val start = startedAt.toLocalDateTime(tz)
    val today = now.toLocalDateTime(tz).date
    val clock = "${start.hour.toString().padStart(2, '0')}:${start.minute.toString().padStart(2, '0')}"
    // Counts calendar days in the local zone, not 24-hour spans: 23:50 yesterday viewed at 00:10
    // today reads as yesterday.
    val dayPart = when (today.toEpochDays().toLong() - start.date.toEpochDays()) {
        0L -> clock
        1L -> "${s.yesterday.lowercase(Locale.ROOT)} $clock"
        else -> "${s.dayMonth(start.dayOfMonth, start.monthNumber)} $clock"
    }
    return s.activeAt(dayPart)
}

/**
 * Compact duration from minutes: whole hours, hours and minutes, or minutes.
 */
public fun formatDurationShort(totalMinutes: Long, s: Strings): String {
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    return when {
        // Exactly whole hours drop the minute part: 120 minutes gives "2 h", 125 gives "2 h 5
        // min".
        h > 0 && m == 0L -> "$h ${s.unitHour}"
        h > 0 -> "$h ${s.unitHour} $m ${s.unitMinShort}"
        else -> "$m ${s.unitMinShort}"
    }
}

/**
 * Ultra-short duration from minutes: "h:mm" from an hour up, otherwise the
 * minutes with the short unit.
 */
public fun formatDurationTiny(totalMinutes: Long, s: Strings): String {
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    // From 60 minutes up only the clock form is used: 65 gives 1:05, 45 gives "45 min".
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}" else "$m ${s.unitMinShort}"
}

/** The instant a fixed wall-clock [until] falls at on [startedAt]'s day (or the
 *  next day when [until] is earlier than [startedAt]'s clock). */
public fun capUntilInstant(startedAt: Instant, until: LocalTime): Instant {
    val tz = TimeZone.currentSystemDefault()
    val startDt = startedAt.toLocalDateTime(tz)
    // A cap clock earlier than the start clock means the next day: a start at 23:00 with until
    // 01:00 ends at 01:00 the following day.
    val day = if (until < startDt.time) startDt.date.plus(1, DateTimeUnit.DAY) else startDt.date
    // Converted in the device's current time zone, the same one activeAtLabel uses.
    return LocalDateTime(day, until).toInstant(tz)
}

/**
 * Forecast total of a [station]'s session if it runs to its cap, floored at 0.
 * For [CapType.MONEY] = the money cap + prior + bar + rental − discount.
 * For [CapType.TIME] = the minutes from start (less paused time) to the fixed
 * wall-clock `until` priced at the current rate, `(rate × minutes) / 60`,
 * + bar + rental − discount. null when there's no cap or no `until`.
 */
public fun cappedTotal(station: Station, session: Session, now: Instant): Long? {
    val cap = session.cap ?: return null
    val bill = computeBill(station, session, now)
    return when (cap.type) {
        // A missing money amount counts as 0, so the forecast is then only prior, bar and rental
        // less discount.
        CapType.MONEY -> ((cap.amount ?: 0L) + bill.priorCharge + bill.barTotal +
            bill.rentalTotal - session.discount).coerceAtLeast(0L)
        CapType.TIME -> {
            val until = cap.untilClock ?: return null
            val capIns = capUntilInstant(session.startedAt, until)
            // Cap seconds run from the session start to the cap instant, less paused time, so a
            // pause does not bill the span it covers; never negative.
            val capSecs = (capIns.epochSeconds - session.startedAt.epochSeconds - session.pausedSeconds).coerceAtLeast(0L)
            val rateEff = station.rateAt(now)
            // Whole minutes only: seconds are truncated before pricing, so 3,599 seconds at a rate
            // of 12,000 per hour bill 59 minutes, 11,800.
            val timeCharge = (rateEff * (capSecs / 60)) / 60
            (timeCharge + bill.barTotal + bill.rentalTotal - session.discount).coerceAtLeast(0L)
        }
        CapType.NONE -> null
    }
}

public fun effectiveState(station: Station, now: Instant): SessionState {
    val session = station.session ?: return SessionState.FREE
    // A pause wins over any cap, so a paused session never shows OVER or APPROACHING.
    if (session.pausedAt != null || station.state == SessionState.PAUSED) return SessionState.PAUSED
    val cap = session.cap ?: return SessionState.RUNNING

    return when (cap.type) {
        CapType.MONEY -> {
            val target = cap.amount ?: return SessionState.RUNNING
            val remaining = target - computeBill(station, session, now).currentCharge
            val rateEff = station.rateAt(now)
            // At least one money unit, so a zero rate or a zero lead still flags APPROACHING just
            // before the limit.
            val leadMoney = ((rateEff * cap.leadMinutes) / 60).coerceAtLeast(1)
            when {
                remaining <= 0 -> SessionState.OVER
                remaining <= leadMoney -> SessionState.APPROACHING
                else -> SessionState.RUNNING
            }
        }
        CapType.TIME -> {
            val until = cap.untilClock ?: return SessionState.RUNNING
            // Compares against the wall-clock cap instant directly; unlike cappedTotal, paused
            // time does not push the deadline back.
            val secondsLeft = capUntilInstant(session.startedAt, until).epochSeconds - now.epochSeconds
            when {
                secondsLeft <= 0 -> SessionState.OVER
                secondsLeft <= cap.leadMinutes * 60L -> SessionState.APPROACHING
                else -> SessionState.RUNNING
            }
        }
        CapType.NONE -> SessionState.RUNNING
    }
}

public fun stationDisplay(station: Station, now: Instant, s: Strings): StationDisplay {
    val session = station.session
    val vip = session?.plan == PlanType.VIP
    if (session == null || station.state == SessionState.FREE) {
        // A station with no session, or marked FREE, shows a zeroed timer and cost but still shows
        // its current rate.
        return StationDisplay("00:00:00", "0", formatMoney(station.rateAt(now)), false, "", "", 0f, false, null, null, null)
    }
    val elapsed = session.playedSecondsAt(now)
    val bill = computeBill(station, session, now)
    val prior = session.priorSegments.map { PriorSegment(it.stationName, it.playedSecondsAt(session, now), it.charge) }
    // The current segment is only listed alongside earlier ones.
    val currentSeg = if (prior.isEmpty()) null
        else PriorSegment(station.name, session.currentSegmentPlayedSecondsAt(now), bill.currentCharge)
    val cap = session.cap
    val hasReminder = cap != null && cap.type != CapType.NONE
    var label = ""
    var sub = ""
    var progress = 0f
    var capDurationMin: Long? = null
    var capRemainingMin: Long? = null
    var overshootMin: Long? = null
    if (hasReminder) {
        // Safe to assert: hasReminder is only true when cap is non-null.
        when (cap!!.type) {
            CapType.MONEY -> {
                val target = cap.amount ?: 0L
                label = s.moneyLimit
                // Time charge so far against the limit plus the prior charge.
                sub = "${formatMoney(bill.timeCharge)} / ${formatMoney(target + bill.priorCharge)}"
                // Guards a non-positive limit; progress is also left unclamped here and can pass 1
                // once over.
                progress = if (target + bill.priorCharge > 0) {
                    (bill.timeCharge / (target + bill.priorCharge).toFloat())
                } else 0f
                val rateEff = station.rateAt(now)
                if (rateEff > 0 && target > 0) {
                    // Minutes the remaining money buys; the full span adds the
                    // minutes of prior segments and of the current one.
                    val priorPlayedMin = prior.sumOf { it.seconds } / 60
                    // Seconds of the running segment alone: total played time minus what the prior
                    // segments already account for.
                    val currentRunningSec = session.playedSecondsAt(now) - prior.sumOf { it.seconds }
                    val remainingMoneyNow = (target - bill.currentCharge).coerceAtLeast(0)
                    capRemainingMin = station.minutesForBudget(now, remainingMoneyNow)
                    // Span = prior minutes + current running minutes + minutes the remaining money
                    // buys; each term is floored separately.
                    capDurationMin = priorPlayedMin + (currentRunningSec.coerceAtLeast(0) / 60) + capRemainingMin
                    val overMoney = bill.currentCharge - target
                    // Converts the money spent past the limit back to minutes at the current rate:
                    // 3,000 over at 12,000 per hour gives 15 minutes.
                    if (overMoney > 0) overshootMin = (overMoney * 60) / rateEff
                }
            }
            CapType.TIME -> {
                label = s.timeLimit
                sub = cap.untilClock?.let { "${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}" } ?: ""
                // Progress runs from the session start to the cap's wall-clock time.
                cap.untilClock?.let { until ->
                    val untilI = capUntilInstant(session.startedAt, until)
                    // Work in epochSeconds so the until may be today or tomorrow.
                    val span = (untilI.epochSeconds - session.startedAt.epochSeconds).coerceAtLeast(1L)
                    // Not clamped: progress exceeds 1 once past the cap and is negative if now
                    // precedes the start.
                    progress = ((now.epochSeconds - session.startedAt.epochSeconds).toFloat() / span.toFloat())
                    capDurationMin = span / 60
                    // Rounds leftover seconds up, so 61 seconds left shows 2 minutes and 1 second
                    // left still shows 1; it reaches 0 only at or after the cap.
                    capRemainingMin = (((untilI.epochSeconds - now.epochSeconds) + 59) / 60).coerceAtLeast(0L)
                    val over = now.epochSeconds - untilI.epochSeconds
                    // Overshoot is floored to whole minutes, so the first 59 seconds past the cap
                    // set it to 0, and the sheet then shows "+0".
                    if (over > 0) overshootMin = over / 60
                }
            }
            CapType.NONE -> {}
        }
    }
    return StationDisplay(
        timer = formatElapsed(elapsed),
        cost = formatMoney(bill.total),
        rate = formatMoney(station.rateAt(now)),
        hasReminder = hasReminder,
        reminderLabel = label,
        reminderSub = sub,
        reminderProgress = progress,
        isVip = vip,
        cappedTotal = if (hasReminder) cappedTotal(station, session, now) else null,
        capDurationMin = capDurationMin,
        capRemainingMin = capRemainingMin,
        overshootMin = overshootMin,
        prior = prior,
        currentSeg = currentSeg,
    )
}

private val computeBill = ComputeBillUseCase()
