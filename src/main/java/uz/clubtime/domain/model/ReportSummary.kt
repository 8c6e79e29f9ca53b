/*
 * Holds a report's totals, session count, average check and per-type revenue.
 */
package uz.clubtime.domain.model

data class ReportSummary(
    val range: String,
    val total: Long,
    val tables: Long,
    val bar: Long,
    val sessions: Int,
    val avgCheck: Long,
    val byType: List<TypeRevenue>,
)
