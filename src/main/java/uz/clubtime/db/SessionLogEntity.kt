package uz.clubtime.db

/** One row of the session log. */
data class SessionLogEntity(
    val id: String,
    val stationId: String,
    val stationName: String,
    val category: String,
    val stationType: String,
    val startedAt: Long,
    val endedAt: Long,
    val durationSec: Long,
    val pausedSec: Long,
    val plan: String,
    val rate: Long,
    val timeCharge: Long,
    val barTotal: Long,
    val discount: Long,
    val payMethod: String,
    val voided: Long,
    val manual: Long,
    val recordedAt: Long?,
    val sessionUid: String,
    val rentalTotal: Long,
    val lapsJson: String,
    val segmentsJson: String,
    val rentalsJson: String,
)
