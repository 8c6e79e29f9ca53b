package uz.clubtime.presentation.feature.stations

/** UI-ready display values for one station. */
data class StationDisplay(
    val timer: String,
    val cost: String,
    val rate: String,
    val hasReminder: Boolean,
    val reminderLabel: String,
    val reminderSub: String,
    val reminderProgress: Float,
    val isVip: Boolean,
    // Cap values; null when no cap applies.
    val cappedTotal: Long?,
    val capDurationMin: Long?,
    val capRemainingMin: Long?,
    val overshootMin: Long? = null,
    val prior: List<PriorSegment> = emptyList(),
    val currentSeg: PriorSegment? = null,
)
