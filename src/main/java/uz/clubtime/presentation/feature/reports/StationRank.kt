/*
 * Immutable record of a station's id, name, count and amount; type may be null.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.domain.model.StationType

data class StationRank(
    val id: String, val name: String, val type: StationType?, val count: Int, val amount: Long,
)
