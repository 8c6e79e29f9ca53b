@file:JvmName("ComputeBillUseCaseKt")

package uz.clubtime.domain.usecase

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.RentalLine
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.playedSecondsAt

/** Ijaraning hisoblanadigan soniyalari; sessiya pauzalari chiqarib tashlanadi. */
fun RentalLine.chargedSecondsAt(now: Instant, session: Session): Long {
    // A sealed value wins, so a finished rental stops changing even if pauses change later.
    chargedSeconds?.let { return it }
    val paying = (session.pausedAt ?: now).epochSeconds
    // A rental that ended after the session paused is cut off at the pause time.
    val stop = endedAt?.coerceAtMost(paying) ?: paying
    val pause = (session.pausedSeconds - pausedSecondsAtStart).coerceAtLeast(0)
    return (stop - startedAt - pause).coerceAtLeast(0)
}

/** Hisoblanadigan: daqiqaga yaxlitlanib. chargedSeconds muhrlangach endi o'zgarmaydi. */
fun RentalLine.chargeAt(now: Instant, session: Session): Long {
    val minutes = chargedSecondsAt(now, session) / 60
    // Minutes are converted with integer division before qty. At a rate of 10000 for 59 minutes,
    // 10000*59/60 gives 9833.
    return qty * (rateHourly * minutes / 60)
}

/** Yozib qo'yiladigan: chargedSeconds bo'lmasa, pauzalar hisobga
 *  olinmaydi (chargedSecondsAt qarang). */
val RentalLine.loggedSeconds: Long
    get() = chargedSeconds ?: ((endedAt ?: startedAt) - startedAt).coerceAtLeast(0)

val RentalLine.loggedCharge: Long
    get() = qty * (rateHourly * (loggedSeconds / 60) / 60)

/**
 * Sessiya laplarini (checkpoint) qatorlarga ajratadi: har bir lap uchun
 * o'ynalgan soniya va summa, oxirida esa oxirgi lapdan keyingi qoldiq.
 * Qatorlar summasi timeCharge ga teng bo'ladi.
 */
fun lapRows(session: Session, endedAt: Instant, timeCharge: Long): List<LapRow> {
    if (session.laps.isEmpty()) return emptyList()
    val pivot = endedAt.epochSeconds
    val start = session.startedAt.epochSeconds
    val marks = session.laps
        .filter { it.at in start..pivot }
        .sortedBy { it.at }
    if (marks.isEmpty()) return emptyList()
    // Checkpoint'da summa yozilmagan bo'lsa, timeCharge o'ynalgan daqiqalarga
    // mutanosib bo'linadi.
    val full = session.playedSecondsAt(endedAt)
    // Coerced to at least 1 so the proportional split never divides by zero.
    val fullMin = (full / 60).coerceAtLeast(1)

    val out = ArrayList<LapRow>(marks.size + 1)
    var prevAt = start
    var prevCharge = 0L
    var prevPlayedOff = 0L
    for ((i, m) in marks.withIndex()) {
        // Checkpoint'dagi yig'ma qiymatlar bo'lsa ulardan farq olinadi,
        // bo'lmasa devor soati oralig'i ishlatiladi.
        val sec = (m.at - prevAt).coerceAtLeast(0)
        val cumPlayedSec = m.playedSec
        val cumCharge = m.charge
        val pSec = if (cumPlayedSec != null) {
            (cumPlayedSec - prevPlayedOff).coerceAtLeast(0)
        } else sec
        val ch = if (cumCharge != null) (cumCharge - prevCharge).coerceAtLeast(0)
            else timeCharge * (pSec / 60) / fullMin
        out += LapRow(i + 1, pSec, ch)
        prevAt = m.at
        // The running total takes the recorded cumulative value when present, so later differences
        // line up with it.
        prevCharge = cumCharge ?: (prevCharge + ch)
        prevPlayedOff = cumPlayedSec ?: (prevPlayedOff + pSec)
    }
    // Oxirgi qator qolgan vaqt va summani oladi.
    out += LapRow(marks.size + 1,
        (full - prevPlayedOff).coerceAtLeast(0),
        (timeCharge - prevCharge).coerceAtLeast(0))
    return out
}

/**
 * Sessiya segmentlarini (stol almashinuvlari) qatorlarga ajratadi.
 * Yopilgan segmentlar o'z summasini oladi, oxirgisi esa timeCharge
 * ning qolgan qismini.
 */
fun segmentRows(session: Session, endedAt: Instant, timeCharge: Long): List<SegmentRow> {
    if (session.segments.isEmpty()) return emptyList()
    // Every segment except the last is treated as closed and keeps its stored charge.
    val closed = session.segments.dropLast(1).map { seg ->
        SegmentRow(
            seg.stationId,
            seg.stationName,
            seg.startedAt,
            seg.endedAt ?: seg.startedAt,
            seg.playedSecondsAt(session, endedAt),
            seg.charge,
        )
    }
    val last = session.segments.last()
    val lastEnd = last.endedAt ?: endedAt.epochSeconds
    val lastPlayed = last.playedSecondsAt(session, endedAt)
    // Oxirgi segmentga timeCharge dan yopilgan segmentlar summasi ayrilgan qismi tushadi.
    val lastCharge = (timeCharge - closed.sumOf { it.charge }).coerceAtLeast(0)
    return closed + SegmentRow(last.stationId, last.stationName, last.startedAt, lastEnd, lastPlayed, lastCharge)
}
