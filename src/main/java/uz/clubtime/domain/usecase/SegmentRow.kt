package uz.clubtime.domain.usecase

/** One table row of the receipt/breakdown. */
data class SegmentRow(
    val stationId: String,
    val stationName: String,
    val fromSec: Long,
    val toSec: Long,
    val seconds: Long,
    val charge: Long,
)
