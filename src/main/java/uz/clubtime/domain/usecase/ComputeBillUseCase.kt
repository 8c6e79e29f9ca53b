package uz.clubtime.domain.usecase

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.Station

/** Real vaqtdagi kutilayotgan hisob. Pure, deterministik — `now` orqali test mumkin. */
class ComputeBillUseCase(private val tz: TimeZone = TimeZone.currentSystemDefault()) {
    operator fun invoke(station: Station, session: Session, now: Instant): Bill {
        val bar = session.barTab.sumOf { it.qty * it.unitPrice }
        // Amaldagi vaqt segmenti tarif o'zgargan paytdan (yoki sessiya boshidan)
        // hisoblanadi. Pauza paytida soat pauza boshlangan joyda to'xtaydi.
        // Oldingi segmentlar summasi carriedCharge'da.
        val stop = session.pausedAt ?: now
        // Only the current segment is priced here; earlier segments already sit in carriedCharge.
        val segFrom = session.rateChangedAt ?: session.startedAt
        // Faqat amaldagi segmentga tushgan pauzalar ayriladi.
        val segPause = (session.pausedSeconds - session.pausedSecondsAtChange).coerceAtLeast(0)
        var secs = (stop.epochSeconds - segFrom.epochSeconds - segPause).coerceAtLeast(0)
        // To'liq daqiqaga pastga yaxlitlanadi.
        secs = secs / 60 * 60
        val priceWeighted = station.weightedRateSeconds(segFrom, secs, tz, session.pauses)
        // Weighted rate-seconds divided by 3600 give money; integer division drops the remainder.
        val time = session.carriedCharge + priceWeighted / 3600
        val rental = session.rentals.sumOf { it.chargeAt(now, session) }
        return Bill(
            time, bar, session.discount,
            rental, session.priorCharge,
        )
    }
}
