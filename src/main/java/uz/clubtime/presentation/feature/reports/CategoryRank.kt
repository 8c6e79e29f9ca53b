/*
 * A station category with its optional station type, station count, session and amount totals, and
 * its per-station rankings.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.StationType

data class CategoryRank(
    val category: String,
    val type: StationType?,
    val stationCount: Int,
    val sessions: Int,
    val amount: Long,
    val stations: List<StationRank>,
)
