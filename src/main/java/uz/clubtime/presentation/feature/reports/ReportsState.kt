package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.WorkShift

/**
 * Reports screen state. [range] drives the computer and session reports, [barRange] drives the separate bar section (report and receipts).
 */
data class ReportsState(
    /** Computer + session report range. */
    val range: ReportRange = ReportRange.TODAY,
    /** Custom span for [range]; null when none is set. */
    val custom: uz.clubtime.presentation.feature.reports.ReportSpan? = null,
    /** Report for the [range] period. */
    val data: ReportData = ReportData(),
    /** Shift report for the [range] period. */
    val shiftData: ReportData = ReportData(),
    /** Work shifts for the [range] period. */
    val shifts: List<WorkShift> = emptyList(),
    /** Whether there are more work shifts to load for the same period. */
    val shiftsHasMore: Boolean = false,
    /** Range of the bar section, independent of [range]. */
    val barRange: ReportRange = ReportRange.TODAY,
    /** Custom span for [barRange]; null when none is set. */
    val barCustom: uz.clubtime.presentation.feature.reports.ReportSpan? = null,
    /** Bar sales report for the [barRange] period. */
    val barData: ReportData = ReportData(),
    /** Session history for the [range] period. */
    val history: List<SessionLog> = emptyList(),
    /** Whether there are more history rows to load for the same period. */
    val historyHasMore: Boolean = false,
    /** Bar receipts for the [barRange] period. */
    val receipts: List<BarReceipt> = emptyList(),
    /** Whether there are more receipts to load for the same period. */
    val receiptsHasMore: Boolean = false,
    /** Export sheet is open. */
    val exportOpen: Boolean = false,
    /** An export is in progress. */
    val exporting: Boolean = false,
    /** Whether Telegram export is available; null when unknown. */
    val telegramReady: Boolean? = null,
)
