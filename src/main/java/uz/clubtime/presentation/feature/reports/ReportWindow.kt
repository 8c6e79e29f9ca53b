package uz.clubtime.presentation.feature.reports

import kotlinx.datetime.Instant

/**
 * Resolved analysis window for a report range. [start]/[endExclusive] bound the current period;
 * [prevStart] up to [start] bound the comparison period. [includesNow] is true when the period
 * contains the current moment.
 */
data class ReportWindow(
    val start: Instant,
    val endExclusive: Instant,
    val prevStart: Instant,
    val includesNow: Boolean,
)
