/*
 * Fetches a report summary from the remote API and maps it to the domain model. The range enum is
 * turned into the lowercase key passed to the API, and any thrown error becomes an error result.
 */
package uz.clubtime.data.repository

import uz.clubtime.core.util.AppResult
import uz.clubtime.data.mapper.toDomain
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.domain.model.ReportRange
import uz.clubtime.domain.model.ReportSummary
import uz.clubtime.domain.repository.ReportRepository

class ReportRepositoryImpl(private val api: TimeClubApi) : ReportRepository {
    override suspend fun summary(range: ReportRange): AppResult<ReportSummary> {
        val key = when (range) {
            ReportRange.TODAY -> "today"
            ReportRange.WEEK -> "week"
            ReportRange.MONTH -> "month"
            ReportRange.ALL -> "all"
            ReportRange.CUSTOM -> "custom"
        }
        // A failure without a message falls back to the text "Report failed", and the throwable is
        // kept on the error.
        return runCatching { api.reportSummary(key).toDomain() }
            .fold({ AppResult.Success(it) }, { AppResult.Error(it.message ?: "Report failed", it) })
    }
}
