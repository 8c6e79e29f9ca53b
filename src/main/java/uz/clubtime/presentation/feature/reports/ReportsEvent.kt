/*
 * User actions on the reports screen as one sealed set, so an exhaustive `when` must handle each:
 * range picks, the bar report with its own range, loading more list items, and export steps.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.ReportRange

sealed interface ReportsEvent {
    data class SetRange(val range: ReportRange) : ReportsEvent
    data class SetCustomRange(val span: ReportSpan) : ReportsEvent
    data object OpenBarReport : ReportsEvent
    /**
     * Same pair as SetRange and SetCustomRange, but for the bar report's range.
     */
    data class SetBarRange(val range: ReportRange) : ReportsEvent
    data class SetBarCustomRange(val span: ReportSpan) : ReportsEvent
    data object LoadMoreHistory : ReportsEvent
    data object LoadMoreShifts : ReportsEvent
    data object LoadMoreReceipts : ReportsEvent
    data object OpenExport : ReportsEvent
    data object CloseExport : ReportsEvent
    data class SendExport(val text: String) : ReportsEvent
}
