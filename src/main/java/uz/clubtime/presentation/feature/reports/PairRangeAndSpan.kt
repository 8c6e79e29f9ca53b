/*
 * Pairs a report range with its span, range first.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.ReportRange

private fun pairRangeAndSpan(r: ReportRange, c: ReportSpan): Pair<ReportRange, ReportSpan> = r to c
