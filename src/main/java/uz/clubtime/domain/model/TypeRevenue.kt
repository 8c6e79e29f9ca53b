package uz.clubtime.domain.model

/** Revenue of one station type in a report. */
data class TypeRevenue(val type: String, val amount: Long)
