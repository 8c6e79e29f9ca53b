package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.LocalDate

import uz.clubtime.core.i18n.Strings

/** Соат матни: 9 → «09:00». */
fun hourText(hour: Int): String = "${hour.toString().padStart(2, '0')}:00"

/** Давр матни: бутун кунлар бўлса — фақат саналар, акс ҳолда соатлар билан. */
fun spanText(span: ReportSpan, s: Strings): String {
    val lo = span.start
    val hi = span.end
    // Whole-day spans omit hours entirely, so 0 and 24 are never shown as 00:00–24:00.
    if (span.wholeDays) return daysText(lo, hi, s)
    val from = hourText(span.startHour)
    val to = hourText(span.endHour)
    if (lo == hi) {
        return "${lo.dayOfMonth} ${s.monthName(lo.monthNumber).lowercase()} ${lo.year} · $from–$to"
    }
    // The start year is shown only when the years differ. In that case the end year is printed
    // before the end hour as well.
    val year = if (lo.year != hi.year) " ${lo.year}" else ""
    return "${spanDayMonth(s, lo)}$year $from – ${spanDayMonth(s, hi)} ${if (year.isEmpty()) "" else "${hi.year} "}$to"
}

/** Бутун кунлар учун сана оралиғи матни; йил бир хил бўлса, у фақат охирида ёзилади. */
fun daysText(lo: LocalDate, hi: LocalDate, s: Strings): String = when {
    lo == hi -> "${daysDayMonth(s, lo)} ${lo.year}"
    lo.year == hi.year -> "${daysDayMonth(s, lo)} – ${daysDayMonth(s, hi)} ${hi.year}"
    else -> "${daysDayMonth(s, lo)} ${lo.year} – ${daysDayMonth(s, hi)} ${hi.year}"
}

/** Битта бутун кун бўлмаса, давр матни олдига унинг узунлиги қўшилади. */
fun spanSummary(span: ReportSpan, s: Strings): String =
    if (span.wholeDays && span.start == span.end) spanText(span, s)
    else "${spanLength(span, s)} · ${spanText(span, s)}"

/** Давр узунлиги: бутун кунларда — кунлар сони, акс ҳолда — соатлар сони. */
fun spanLength(span: ReportSpan, s: Strings): String {
    // The whole-day count is inclusive. For example, Jan 1 to Jan 3 gives 2 + 1 = 3 days.
    val days = span.end.toEpochDays() - span.start.toEpochDays()
    return if (span.wholeDays) "${days + 1} ${s.daysWord}"
    else "${days * 24 + span.endHour - span.startHour} ${s.hoursShort}"
}

// Кун ва ойнинг қисқа номи.
private fun spanDayMonth(s: Strings, d: LocalDate): String = "${d.dayOfMonth} ${s.monthShort(d.monthNumber)}"

// Кун ва ойнинг тўлиқ номи кичик ҳарфда.
private fun daysDayMonth(s: Strings, d: LocalDate): String = "${d.dayOfMonth} ${s.monthName(d.monthNumber).lowercase()}"
