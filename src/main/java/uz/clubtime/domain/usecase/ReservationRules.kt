package uz.clubtime.domain.usecase

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationDraft
import uz.clubtime.domain.model.ReservationStatus
import kotlin.time.Duration.Companion.minutes

// Однородная классификация и обработка броней для UI.
// Она не управляет хранилищем: только чистые функции над списком/снимком.
//  - [nextFor] — ближайшая открытая бронь станции (или null)
//  - [warningFor] — ближайшая бронь, если в окне WARN_WITHIN_MIN (баннер)
//  - [startableNow] — кассир может стартовать сессию по клику
//  - [forDay]/[forStationDay] — брони дня для таймлайна
@StabilityInferred(parameters = 1)
object ReservationRules {

    /** Сколько минут до брони показываем плашку-напоминание. */
    const val WARN_WITHIN_MIN = 60

    /** За сколько минут до начала брони можно запустить сессию. */
    const val START_EARLY_MIN = 30

    /** Границы длительности брони в форме, минуты. */
    const val MIN_DURATION = 15
    /**
     * 720 minutes; clashes also uses it as the assumed length of a draft with no duration, so a
     * clash check never treats an open-ended booking as zero-length.
     */
    const val MAX_DURATION = 12 * 60   // 12ч
    const val DURATION_STEP = 30

    /** Сколько открытых броней ещё не наступило (счётчик «скоро»). */
    fun upcomingCount(items: List<Reservation>, now: Instant): Int =
        items.count { it.status == ReservationStatus.ACTIVE && it.startsAt > now }

    /** Ближайшая открытая бронь станции, ещё не «ушедшая» дальше grace. */
    fun nextFor(
        items: List<Reservation>,
        stationId: String,
        now: Instant,
        graceMin: Int,
    ): Reservation? = items
        .asSequence()
        .filter { it.stationId == stationId && it.status == ReservationStatus.ACTIVE }
        .filter { it.startsAt.plus(graceMin.minutes) > now }   // не истекла с учётом grace
        .minByOrNull { it.startsAt }

    /** Ближайшая открытая бронь КАЖДОЙ станции. */
    fun nextByStation(
        items: List<Reservation>,
        now: Instant,
        graceMin: Int,
    ): Map<String, Reservation> = items
        .asSequence()
        .filter { it.status == ReservationStatus.ACTIVE && it.startsAt.plus(graceMin.minutes) > now }
        .groupBy { it.stationId }
        .mapValues { (_, list) -> list.minBy { it.startsAt } }

    /** Плашка-напоминание на карточке станции, если до брони не больше WARN_WITHIN_MIN. */
    fun warningFor(
        items: List<Reservation>,
        stationId: String,
        now: Instant,
        graceMin: Int,
    ): Reservation? {
        // A booking already past its start but still inside grace is returned too, and since its
        // start is before now plus the window, it always shows the banner.
        val next = nextFor(items, stationId, now, graceMin) ?: return null
        // Example: now 10:00, start 10:45 gives a warning; start 11:30 is beyond 11:00 and gives
        // null.
        return next.takeIf { it.startsAt <= now.plus(WARN_WITHIN_MIN.minutes) }
    }

    /** Можно ли сейчас по клику запустить сессию по этой брони. */
    fun startableNow(r: Reservation, now: Instant, graceMin: Int): Boolean =
        r.status == ReservationStatus.ACTIVE &&
            r.startsAt <= now.plus(START_EARLY_MIN.minutes) &&
            r.startsAt.plus(graceMin.minutes) > now

    /** Брони, пересекающие день, по возрастанию startsAt. */
    fun forDay(items: List<Reservation>, day: LocalDate, tz: TimeZone): List<Reservation> {
        // Day bounds are taken in the given zone, so a day with a clock shift is 23 or 25 hours
        // long, not a fixed 24.
        val dayStart = day.atStartOfDayIn(tz)
        val dayEnd = day.plus(DatePeriod(days = 1)).atStartOfDayIn(tz)
        // Overlap test, not start date: a booking from 23:00 to 01:00 appears on both days.
        return items
            .filter { it.startsAt < dayEnd && it.endsAt > dayStart }
            .sortedBy { it.startsAt }
    }

    fun forStationDay(
        items: List<Reservation>,
        stationId: String,
        day: LocalDate,
        tz: TimeZone,
    ): List<Reservation> = forDay(items.filter { it.stationId == stationId }, day, tz)

    // ---- создание/редактирование ---------------------------------------------------------

    enum class DraftError { NAME_REQUIRED, PAST, TOO_FAR, DURATION }

    /**
     * Валидация черновика брони. [maxDays] — на сколько дней вперёд можно забронировать.
     * Длительность: 0 ⇒ без заданной длительности.
     */
    fun validate(
        draft: ReservationDraft,
        now: Instant,
        maxDays: Int,
        pastToleranceMin: Int = 5,
    ): DraftError? {
        // Checks run in this order, so only the first failing rule is reported; a blank name hides
        // a bad duration.
        if (draft.customerName.isBlank()) return DraftError.NAME_REQUIRED
        val d = draft.durationMin
        // Zero means no duration set and skips the range check; any other value must lie in
        // 15..720.
        if (d != 0 && (d < MIN_DURATION || d > MAX_DURATION)) return DraftError.DURATION
        // A start up to pastToleranceMin minutes ago is still accepted, so a form filled slowly is
        // not rejected.
        if (draft.startsAt < now.minus(pastToleranceMin.minutes)) return DraftError.PAST
        // Example: maxDays 7 allows starts up to 10080 minutes after now.
        if (draft.startsAt > now.plus((maxDays * 24 * 60).minutes)) {
            return DraftError.TOO_FAR
        }
        return null
    }

    /**
     * Самое раннее локальное время БРОНИ сегодня: «сейчас», округлённое ВВЕРХ до [stepMin]
     * (брони нет смысла планировать на прошедшее). Используется как нижняя граница.
     */
    fun earliestToday(now: Instant, tz: TimeZone, stepMin: Int = 5): LocalTime {
        val lt = now.toLocalDateTime(tz)
        var total = lt.hour * 60 + lt.minute
        // round up to next stepMin bucket
        total = ((total + stepMin - 1) / stepMin) * stepMin
        // Rounding near midnight can reach 1440, which is not a valid LocalTime, so it is capped
        // at 23:59.
        if (total > 23 * 60 + 59) total = 23 * 60 + 59
        return LocalTime(total / 60, total % 60)
    }

    /**
     * Зажать время начала: если выбран СЕГОДНЯ и [time] раньше «сейчас» → подрезать до
     * [earliestToday]. Для будущего дня — без изменений.
     */
    fun clampStart(date: LocalDate, time: LocalTime, now: Instant, tz: TimeZone): LocalTime {
        // Only today's date is clamped; past dates pass through unchanged and are left to
        // validate.
        if (date != now.toLocalDateTime(tz).date) return time
        val earliest = earliestToday(now, tz)
        return if (time < earliest) earliest else time
    }

    /**
     * Пересечение с уже открытой бронью ТОЙ же станции.
     * [excludeId] — пропустить саму редактируемую бронь.
     */
    fun clashes(
        items: List<Reservation>,
        draft: ReservationDraft,
        excludeId: String? = null,
    ): Reservation? {
        // Without a duration the draft is treated as occupying 720 minutes, so it clashes with any
        // open booking on the station within that span.
        val dur = draft.durationMin.takeIf { it > 0 } ?: MAX_DURATION
        val end = draft.startsAt.plus(dur.minutes)
        return items.firstOrNull { other ->
            other.id != excludeId &&
                other.stationId == draft.stationId &&
                other.status.isOpen &&
                // интервалы [start, end) пересекаются
                other.startsAt < end && draft.startsAt < other.endsAt
        }
    }
}
