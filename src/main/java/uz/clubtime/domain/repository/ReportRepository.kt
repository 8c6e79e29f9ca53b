/*
 * One suspending call loads the report summary for a given range as an AppResult.
 */
package uz.clubtime.domain.repository

import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.ReportSummary

interface ReportRepository {
    suspend fun summary(range: ReportRange): AppResult<ReportSummary>
}
