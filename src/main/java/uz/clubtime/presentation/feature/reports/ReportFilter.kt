package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.ReportRange

/**
 * Ҳисобот фильтри: умумий давр ([range]/[custom]) ва бар учун алоҳида давр
 * ([barRange]/[barCustom]).
 */
class ReportFilter {
    /**
     * Both periods start as TODAY. A custom span is set as a separate field from its range, so the
     * two are not tied to each other here.
     */
    var range: ReportRange = ReportRange.TODAY
    var custom: ReportSpan? = null
    var barRange: ReportRange = ReportRange.TODAY
    var barCustom: ReportSpan? = null
}
