package uz.clubtime.db

/**
 * Persisted snapshot of one station: plain columns for the station and its live session,
 * plus the variable-length collections encoded as JSON strings.
 */
data class StationEntity(
    val id: String,

    // ── Station metadata ────────────────────────────────────────────────────────────────────────
    val name: String,
    val type: String,            // StationType name
    val rateHourly: Long,        // price per hour (standard)
    val rateVip: Long?,          // price per hour (VIP), or null
    val state: String,           // StationState name
    val plan: String?,           // SessionPlan name, or null
    val startedAt: Long?,        // epoch ms the session started; null when idle
    val pausedSeconds: Long,     // accumulated closed-pause total
    val pausedAt: Long?,         // epoch ms current pause started, or null
    val capType: String?,        // kind of limit on the running charge; null = none
    val capAmount: Long?,        // limit value, interpreted by capType
    val capUntilClock: String?,  // wall-clock cutoff label
    val capLead: Long,           // seconds of pre-cap warning lead
    val barTabJson: String,      // List<BarItem>
    val discount: Long,          // amount deducted from charge
    val carriedCharge: Long,     // amount brought forward from an earlier part of the session
    val rateChangedAt: Long?,
    val pausedAtChange: Long,    // pause total snapshotted at the last change
    val category: String,        // plan preset group picked at start
    val categoryId: String,      // explicit category id
    val tuyaDeviceId: String?,   // Tuya device id for the station, or null
    val timeEdited: Long,        // sum of manual time corrections
    val sessionUid: String,      // per-session id

    // ── Variable-length collections as JSON ────────────────────────────────────────────────────
    val rentalsJson: String,     // List<BarItem> — rental lines
    val lapsJson: String,        // List<Lap>
    val segmentsJson: String,    // List<Segment>
    val tariffsJson: String,     // List<Tariff>
    val pausesJson: String,      // List<PauseEvent>
)
