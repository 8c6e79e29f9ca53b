package uz.clubtime.domain.usecase

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.print.ReceiptData
import uz.clubtime.core.util.formatElapsed
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.playedSecondsAt

/**
 * Assembles the print-ready [ReceiptData] from state at the session-close moment.
 *
 * The receipt reuses [ComputeBillUseCase] — a single source of truth for the bill breakdown.
 * We then only attach the entered [discount] to the bill and format it into strings in the
 * target locale ([strings]). Clock times and the date are converted via [timeZone].
 */
class BuildReceiptUseCase(
    private val computeBill: ComputeBillUseCase = ComputeBillUseCase(),
) {

    operator fun invoke(
        station: Station,
        session: Session,
        now: Instant,
        /** Discount entered at close; clamped to the time charge by the bill layer. */
        discount: Long,
        payMethod: PayMethod,
        strings: Strings,
        /** Calendar zone for displaying clock time and date. */
        timeZone: TimeZone,
    ): ReceiptData {
        // The discount is set on the computed bill; effectiveDiscount and total then clamp it to
        // 0..timeCharge, so a discount above the time charge never reduces bar or rental amounts.
        val bill = computeBill(station, session, now).copy(discount = discount)
        // The bill and the played time both read the same now, so the receipt's duration matches
        // the charge.
        val playedSeconds = session.playedSecondsAt(now)
        val playedHours = playedSeconds / 3_600
        // Worked example: 3_725 seconds gives 1 hour and 2 minutes; leftover seconds are dropped.
        val playedMinutes = playedSeconds % 3_600 / 60
        // Below one hour only minutes are printed, so 59 seconds shows as 0 minutes.
        val playedText = if (playedHours > 0) {
            "$playedHours ${strings.unitHour} $playedMinutes ${strings.minutesShort}"
        } else {
            "$playedMinutes ${strings.minutesShort}"
        }

        // The date comes from now in the given zone, so a session spanning midnight is dated by
        // its close.
        val today = now.toLocalDateTime(timeZone).date
        return ReceiptData(
            stationName = station.name,
            startClock = clock(session.startedAt, timeZone),
            endClock = clock(now, timeZone),
            durationText = playedText,
            gameCost = bill.timeCharge,
            barTotal = bill.barTotal,
            discount = bill.effectiveDiscount,
            total = bill.total,
            payLabel = when (payMethod) {
                // The when over PayMethod has no else branch, so adding a pay method fails
                // compilation until it gets a label here.
                PayMethod.CASH -> strings.payCash
                PayMethod.CARD -> strings.payCard
                PayMethod.TRANSFER -> strings.payTransfer
            },
            // DD.MM.YYYY, independent of locale.
            dateText = "${today.dayOfMonth.two()}.${today.monthNumber.two()}.${today.year}",
            rentalTotal = bill.rentalTotal,
            rentalLines = session.rentals.map { line ->
                val qty = if (line.qty > 1) " x ${line.qty}" else ""
                "${line.name}$qty  ${formatElapsed(line.chargedSecondsAt(now, session))}  " +
                    formatMoney(line.chargeAt(now, session))
            },
            lapLines = lapRows(session, now, bill.timeCharge).map { lap ->
                "${strings.lapNth(lap.index)}  ${formatElapsed(lap.seconds)}  " +
                    formatMoney(lap.charge)
            },
            segmentLines = segmentRows(session, now, bill.timeCharge).map { row ->
                "${row.stationName}  ${formatElapsed(row.seconds)}  " +
                    formatMoney(row.charge)
            },
        )
    }

    /** 7 → "07": stable two-digit fields for the date. */
    private fun Int.two(): String = toString().padStart(2, '0')

    /** Clock time "HH:MM" for the [instant] in [timeZone]. */
    private fun clock(instant: Instant, timeZone: TimeZone): String =
        instant.toLocalDateTime(timeZone).time
            .let { "${it.hour.two()}:${it.minute.two()}" }
}
