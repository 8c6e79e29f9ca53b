/*
 * Groups twenty-nine station values into one immutable value holder with no behaviour of its own.
 */
package uz.clubtime.data.local

/**
 * Being a data class, equals, hashCode and copy cover every property. Only the properties typed
 * with a question mark may be null; all others, including the Json-suffixed strings, must be
 * supplied.
 */
data class StationEntityArgs(
    val id: String,
    val name: String,
    val type: String,
    val rateHourly: Long,
    val rateVip: Long?,
    val state: String,
    val plan: String?,
    val startedAt: Long?,
    val pausedSeconds: Long,
    val pausedAt: Long?,
    val capType: String?,
    val capAmount: Long?,
    val capUntilClock: String?,
    val capLead: Long,
    val barTabJson: String,
    val discount: Long,
    val carriedCharge: Long,
    val rateChangedAt: Long?,
    val pausedAtChange: Long,
    val category: String,
    val categoryId: String,
    val tuyaDeviceId: String?,
    val timeEdited: Long,
    val sessionUid: String,
    val rentalsJson: String,
    val lapsJson: String,
    val segmentsJson: String,
    val tariffsJson: String,
    val pausesJson: String
)
