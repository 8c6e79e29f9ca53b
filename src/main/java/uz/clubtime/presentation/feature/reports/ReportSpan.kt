package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.LocalDate

/**
 * Ҳисобот даври: [start] санасининг [startHour] соатидан [end] санасининг [endHour] соатигача.
 * [startHour] 0 ва [endHour] 24 бўлса — бутун кунлар.
 */
data class ReportSpan(
    val start: LocalDate,
    val end: LocalDate,
    val startHour: Int = 0,
    val endHour: Int = 24,
) {
    /** Бутун кунлар режими: 00:00 дан 24:00 гача. */
    val wholeDays: Boolean get() = startHour == 0 && endHour == 24

    /**
     * Саналарни тартиблайди ва соатларни чегарага келтиради; бир кун ичида охир бошдан олдин
     * ёки тенг бўлса — бутун кун қайтарилади.
     */
    fun normalized(): ReportSpan {
        // Reversed dates are swapped, so the span always runs from lo up to hi.
        val (lo, hi) = if (start <= end) start to end else end to start
        val sh = startHour.coerceIn(0, 23)
        val eh = endHour.coerceIn(1, 24)
        // On a single day, an end at or before the start collapses to the whole day. For example,
        // 22 to 8 on the same date gives 0 to 24.
        return if (lo == hi && eh <= sh) ReportSpan(lo, hi) else ReportSpan(lo, hi, sh, eh)
    }
}
