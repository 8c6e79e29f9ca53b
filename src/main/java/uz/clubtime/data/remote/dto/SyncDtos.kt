/*
 * Data shapes for sync. They include the rows that travel inside outbox payloads and come back in
 * the pull (sales, session logs, expenses, debts, shifts), live session snapshots, and the push
 * request with its per-op results. They also cover the full pull of the club's data, reservations,
 * report summaries and the control lock. Domain types such as BarLine, Checkpoint, SessionSegment,
 * RentalLine and PauseSpan are embedded directly, so their own serialized form is part of this
 * wire format. Money amounts are Long values that default to 0 when absent.
 */
package uz.clubtime.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.Checkpoint
import uz.clubtime.domain.model.PauseSpan
import uz.clubtime.domain.model.RentalLine
import uz.clubtime.domain.model.SessionSegment

// ── Rows that travel nested in outbox payloads and come back in the pull ──

/** Times in epoch seconds. */
@Serializable
data class SaleDto(
    val id: String,
    val ts: Long,
    val kind: String,
    val refId: String? = null,
    val name: String? = null,
    val amount: Long = 0,
    val qty: Int = 1,
    val cost: Long = 0,
    val payMethod: String? = null,
    val receiptId: String? = null,
    val productName: String? = null,
    val stationCategory: String? = null,
)

/** Mirrors domain SessionLog; times in epoch seconds, enums by name. */
@Serializable
data class SessionLogDto(
    val id: String,
    val stationId: String,
    val stationName: String = "",
    val category: String = "",
    val type: String? = null,
    val startedAt: Long,
    val endedAt: Long,
    val durationSec: Long = 0,
    val pausedSec: Long = 0,
    val plan: String = "",
    val rate: Long = 0,
    val timeCharge: Long = 0,
    val barTotal: Long = 0,
    val discount: Long = 0,
    val payMethod: String = "",
    val voided: Boolean = false,
    val manual: Boolean = false,
    val recordedAt: Long? = null,
    val rentalTotal: Long = 0,
    val laps: List<Checkpoint> = emptyList(),
    val segments: List<SessionSegment> = emptyList(),
    val rentals: List<RentalLine> = emptyList(),
    val sessionUid: String = "",
)

/**
 * Has a deleted flag, as DebtorDto and DebtEntryDto do. The same shape therefore carries both live
 * and removed rows. Only the id, time, amount, category and pay method are required.
 */
@Serializable
data class ExpenseDto(
    val id: String,
    val at: Long,
    val amount: Long,
    val category: String,
    val payMethod: String,
    val note: String = "",
    val shiftId: String? = null,
    val deleted: Boolean = false,
    val createdBy: String? = null,
)

@Serializable
data class DebtorDto(
    val id: String,
    val name: String,
    val phone: String? = null,
    val note: String? = null,
    val createdAt: Long = 0,
    val deleted: Boolean = false,
    val createdBy: String? = null,
)

/**
 * Linked to its debtor by debtorId. kind and payMethod are free strings, and refId, note and
 * shiftId may be null.
 */
@Serializable
data class DebtEntryDto(
    val id: String,
    val debtorId: String,
    val at: Long,
    val kind: String,
    val amount: Long,
    val payMethod: String,
    val note: String? = null,
    val refId: String? = null,
    val shiftId: String? = null,
    val deleted: Boolean = false,
    val createdBy: String? = null,
)

/**
 * Totals for one shift with a required start and end; every sum defaults to 0. Payments are split
 * into cash, card and transfer, and so are expenses. Debt given and debt repaid are each split
 * into cash and cashless.
 */
@Serializable
data class WorkShiftDto(
    val id: String,
    val startedAt: Long,
    val endedAt: Long,
    val gameTotal: Long = 0,
    val barTotal: Long = 0,
    val total: Long = 0,
    val sessions: Int = 0,
    val cash: Long = 0,
    val card: Long = 0,
    val transfer: Long = 0,
    val expenseTotal: Long = 0,
    val expenseCash: Long = 0,
    val expenseCard: Long = 0,
    val expenseTransfer: Long = 0,
    val rentalTotal: Long = 0,
    val debtGivenCash: Long = 0,
    val debtGivenCashless: Long = 0,
    val debtRepaidCash: Long = 0,
    val debtRepaidCashless: Long = 0,
)

/** A live session as the server keeps it; [state] holds a [SessionStateDto]. */
@Serializable
data class SessionSnapshotDto(
    val sessionId: String,
    val startedAt: Long,
    val plan: String,
    val timeCharge: Long = 0,
    val otherCharge: Long = 0,
    val discount: Long = 0,
    val total: Long = 0,
    val pausedSeconds: Int = 0,
    val state: JsonObject = JsonObject(emptyMap()),
)

/**
 * startedAt, plan and state have no defaults. A snapshot's JsonObject missing any of them cannot
 * decode as this type. If capLead is absent it is 5, and the lists decode as empty.
 */
@Serializable
data class SessionStateDto(
    val startedAt: Long,
    val plan: String,
    val state: String,
    val pausedSeconds: Long = 0,
    val pausedAt: Long? = null,
    val discount: Long = 0,
    val carriedCharge: Long = 0,
    val rateChangedAt: Long? = null,
    val pausedSecondsAtChange: Long = 0,
    val uid: String = "",
    val barTab: List<BarLine> = emptyList(),
    val capType: String? = null,
    val capAmount: Long? = null,
    val capUntilClock: String? = null,
    val capLead: Int = 5,
    val timeEdited: Boolean = false,
    val rentals: List<RentalLine> = emptyList(),
    val laps: List<Checkpoint> = emptyList(),
    val segments: List<SessionSegment> = emptyList(),
    val pauses: List<PauseSpan> = emptyList(),
)

// ── Sync push / pull ──

/** One outbox row as sent: [payload] is the row's OutboxPayload JSON, unchanged. */
@Serializable
data class SyncOpDto(
    val id: Long,
    val type: String,
    val payload: String,
    val createdAt: Long = 0,
    val uid: String? = null,
)

@Serializable
data class SyncPushRequestDto(val ops: List<SyncOpDto>)

/** Per-op answer: [ok] false means rejected, with [error] as the server's code. */
@Serializable
data class SyncOpResultDto(val id: Long, val ok: Boolean, val error: String? = null)

/**
 * Each result carries the id of the SyncOpDto it answers. serverTime is 0 when the answer leaves
 * it out.
 */
@Serializable
data class SyncPushResponseDto(val results: List<SyncOpResultDto> = emptyList(), val serverTime: Long = 0)

/** A station row as the server holds it, with its live session if one is open. */
@Serializable
data class StationDto(
    val id: String,
    val name: String = "",
    val type: String? = null,
    val category: String? = null,
    val categoryId: String? = null,
    val rateHourly: Long? = null,
    val rateVip: Long? = null,
    val tariffs: String? = null,
    val designId: String? = null,
    val sort: Int? = null,
    val tuyaDeviceId: String? = null,
    val snapshot: SessionSnapshotDto? = null,
)

/**
 * Every field except id is optional. Prices, unit and stock decode as null, not zero, when absent.
 */
@Serializable
data class ProductDto(
    val id: String,
    val name: String = "",
    val categoryId: String? = null,
    val sellPrice: Long? = null,
    val costPrice: Long? = null,
    val unit: String? = null,
    val unitValue: Double? = null,
    val stock: Int? = null,
)

@Serializable
data class BarCategoryDto(val id: String, val name: String = "", val icon: String? = null, val sort: Int? = null)

/** A station type; [tariffs] is the JSON list as the client sent it. */
@Serializable
data class StationTypeDto(
    val id: String? = null,
    val name: String,
    val kind: String? = null,
    val rateHourly: Long? = null,
    val rateVip: Long? = null,
    val tariffs: String? = null,
    val designId: String? = null,
    val sort: Int? = null,
)

/** Everything the server holds for the club, as of [serverTime] (epoch ms). */
@Serializable
data class SyncPullDto(
    val stations: List<StationDto> = emptyList(),
    val stationTypes: List<StationTypeDto> = emptyList(),
    val products: List<ProductDto> = emptyList(),
    val categories: List<BarCategoryDto> = emptyList(),
    val sales: List<SaleDto> = emptyList(),
    val sessionLogs: List<SessionLogDto> = emptyList(),
    val expenses: List<ExpenseDto> = emptyList(),
    val debtors: List<DebtorDto> = emptyList(),
    val debtEntries: List<DebtEntryDto> = emptyList(),
    val shifts: List<WorkShiftDto> = emptyList(),
    val rentalItems: List<RentalItemDto> = emptyList(),
    val shiftStartedAt: Long? = null,
    val control: ControlStatusDto? = null,
    val serverTime: Long = 0,
)

/**
 * The snapshot field has no default. A null value is therefore an explicit part of the request,
 * not a missing key.
 */
@Serializable
data class SessionSnapshotRequestDto(val snapshot: SessionSnapshotDto?)

@Serializable
data class UpdateStationRequest(val tuyaDeviceId: String)

/**
 * When absent, kind defaults to "OTHER", quantity to 1 and active to true.
 */
@Serializable
data class RentalItemDto(
    val id: String,
    val name: String,
    val kind: String = "OTHER",
    val rateHourly: Long = 0,
    val quantity: Int = 1,
    val active: Boolean = true,
)

@Serializable
data class TypeRevenueDto(val type: String, val amount: Long)

/**
 * range is required. byType lists revenue per type as TypeRevenueDto rows and is empty when
 * absent.
 */
@Serializable
data class ReportSummaryDto(
    val range: String,
    val total: Long = 0,
    val tables: Long = 0,
    val bar: Long = 0,
    val sessions: Int = 0,
    val avgCheck: Long = 0,
    val byType: List<TypeRevenueDto> = emptyList(),
)

// ── Reservations ──

/** Times in epoch seconds. */
@Serializable
data class ReservationDto(
    val id: String,
    val stationId: String,
    val customerName: String,
    val phone: String? = null,
    val note: String = "",
    val startsAt: Long,
    val durationMin: Int,
    val status: String,
    val sessionId: String? = null,
    val createdAt: Long = 0,
)

/**
 * Has no id, status or session link; those appear only in ReservationDto. note defaults to an
 * empty string.
 */
@Serializable
data class ReservationRequestDto(
    val stationId: String,
    val customerName: String,
    val startsAt: Long,
    val durationMin: Int,
    val phone: String? = null,
    val note: String = "",
)

@Serializable
data class ReservationStatusRequestDto(val status: String, val sessionId: String? = null)

// ── Control lock ──

/** Who holds the write lock: [seenAt] is epoch seconds; [claimBy] names a device asking for it. */
@Serializable
data class ControlStatusDto(
    val deviceId: String? = null,
    val deviceName: String? = null,
    val seenAt: Long? = null,
    val pendingOps: Int? = null,
    val openStations: Int? = null,
    val isMe: Boolean = false,
    val claimBy: String? = null,
    val claimAt: Long? = null,
)

/**
 * force defaults to false. pendingOps is optional and is null when not given.
 */
@Serializable
data class TakeControlRequestDto(val force: Boolean = false, val pendingOps: Int? = null)
