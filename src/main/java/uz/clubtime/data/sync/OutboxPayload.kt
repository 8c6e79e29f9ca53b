package uz.clubtime.data.sync

import kotlinx.serialization.Serializable

/**
 * Body of one outbox operation ([OpType]), stored as JSON in `PendingOp.payload`.
 * One flat shape for every op: each op fills only the fields it needs; the rest stay null.
 * Nested records (sale, debt, expense, session log, shift) travel as JSON strings.
 */
@Serializable
data class OutboxPayload(
    // Station and session
    val stationId: String? = null,
    val toStationId: String? = null,
    val clientSessionId: String? = null,
    val epochSeconds: Long? = null,
    val planType: String? = null,
    val plan: String? = null,
    val newPlan: String? = null,
    val endTime: Long? = null,
    val forward: Boolean? = null,
    val reservationId: String? = null,
    val sessionUid: String? = null,
    val sessionStartedAt: Long? = null,
    val voidedAt: Long? = null,
    // Cap
    val capType: String? = null,
    val capAmount: Long? = null,
    val capUntilClock: String? = null,
    val capLeadMinutes: Int? = null,
    // Manual session
    val startedAtEpoch: Long? = null,
    val endedAtEpoch: Long? = null,
    val payMethod: String? = null,
    val discount: Long? = null,
    val total: Long? = null,
    val totalUzs: Long? = null,
    val clientTxUuid: String? = null,
    // Stop session (server RPC argument names)
    val p_station_id: String? = null,
    val p_pay_method: String? = null,
    val p_discount: Long? = null,
    val p_client_sale_uid: String? = null,
    val p_started_at: Long? = null,
    val p_closed_at: Long? = null,
    val p_is_correction: Boolean? = null,
    val p_custom_time_seconds: Long? = null,
    val p_paused_total_seconds: Long? = null,
    val p_bar_revenue: Long? = null,
    val p_rental_revenue: Long? = null,
    val p_total: Long? = null,
    // Station, station type, category
    val name: String? = null,
    val type: String? = null,
    val kind: String? = null,
    val category: String? = null,
    val categoryId: String? = null,
    val rateHourly: Long? = null,
    val rateVip: Long? = null,
    val tariffs: String? = null,
    val typeName: String? = null,
    val id: String? = null,
    val designId: String? = null,
    val sort: Int? = null,
    // Product and bar
    val productId: String? = null,
    val qty: Int? = null,
    val addQty: Int? = null,
    val barCategoryId: String? = null,
    val icon: String? = null,
    val sellPrice: Long? = null,
    val costPrice: Long? = null,
    val unit: String? = null,
    val unitValue: Double? = null,
    val stock: Int? = null,
    // Nested records as JSON strings
    val sale: String? = null,
    val debt: String? = null,
    val expenseJson: String? = null,
    val sessionLogJson: String? = null,
    val shiftJson: String? = null,
    // Notify and shift
    val telegramText: String? = null,
    val eventKind: String? = null,
    val cashRegisterShiftStart: Long? = null,
)
