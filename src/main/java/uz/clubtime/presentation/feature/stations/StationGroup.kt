package uz.clubtime.presentation.feature.stations

import kotlinx.datetime.Instant
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.usecase.rateAt

/** Prefix bo‘yicha guruhlash — bir prefixdagi barcha stansiyalar.
 *  Bir guruhda faqat BITTA dizayn (designId) bo‘lishi kerak.
 */
data class StationGroup(
    val prefix: String,
    val type: StationType,
    /** Fallback narx: guruhda stansiya bo‘lmasa ishlatiladi. */
    val rate: Long,
    val stations: List<Station>,
    val designId: String = "",
) {
    /**
     * Derived from stations on every read, so it always matches the list; an empty group reports
     * zero here while rateNow still returns the fallback rate.
     */
    val count: Int get() = stations.size

    /** Hozirgi vaqtdagi narx: birinchi stansiyaning narxi; stansiya bo‘lmasa rate. */
    fun rateNow(at: Instant): Long =
        stations.firstOrNull()?.let { it.rateAt(at) } ?: rate
}
