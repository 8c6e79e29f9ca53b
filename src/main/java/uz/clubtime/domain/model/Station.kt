package uz.clubtime.domain.model

/**
 * A station is free with no session by default; rateVip is null when no VIP rate is set, and
 * category fields default to empty.
 */
data class Station(
    val id: String,
    val name: String,
    val type: StationType,
    val rateHourly: Long,
    val rateVip: Long? = null,
    val state: SessionState = SessionState.FREE,
    val session: Session? = null,
    // Category name of the station; empty when not set.
    val category: String = "",
    // Id of the station's category; empty when not set.
    val categoryId: String = "",
    // Optional Tuya device id.
    val tuyaDeviceId: String? = null,
    // Optional pricing rules.
    val tariffs: List<TariffRule> = emptyList(),
)
