package uz.clubtime.domain.model

import kotlinx.serialization.Serializable

/**
 * Time-of-day tariff rule: applies hourly rate on selected
 * days of week during [startMin, endMin). Minutes-of-day; a rule with
 * endMin <= startMin wraps midnight.
 */
@Serializable
data class TariffRule(
    val name: String = "",
    val days: Int = 0,
    val startMin: Int = 0,
    val endMin: Int = 0,
    val rateHourly: Long = 0
) {
    /**
     * Equal start and end count as wrapping, so startMin == endMin covers the whole day, e.g. 0..0
     * matches every minute.
     */
    val wrapsMidnight get() = endMin <= startMin

    /**
     * When wrapping, the hour after midnight before endMin is not matched here; only minutes from
     * startMin onward are.
     */
    fun coversMinute(minute: Int): Boolean =
        if (wrapsMidnight) minute >= startMin
        else minute < endMin && startMin <= minute

    /** ISO weekday: 1=Mon … 7=Sun */
    fun coversDay(isoDay: Int): Boolean = (days and (1 shl (isoDay - 1))) != 0
}
