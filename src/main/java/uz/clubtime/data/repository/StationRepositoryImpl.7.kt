package uz.clubtime.data.repository

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.stationPrefix
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.Sale
import uz.clubtime.domain.model.SaleKind
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.domain.usecase.chargedSecondsAt
import uz.clubtime.domain.usecase.gameShares
import uz.clubtime.domain.usecase.rateAt

/**
 * Stops a station's session: books its sales and session log locally, frees the station and queues
 * a STOP_SESSION payload, in that order.
 */
class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val sales: SaleLocalDataSource,
    private val products: ProductLocalDataSource,
    private val sessionLog: SessionLogLocalDataSource,
    private val control: ControlManager
) : StationRepository {

    override suspend fun stopSession(
        stationId: String,
        payMethod: PayMethod,
        discount: Long,
        unpaid: Boolean,
        endedAt: Instant?
    ): AppResult<Unit> {
        // Only the controlling terminal may stop a session.
        if (!control.allowWrite()) {
            return AppResult.Error("not_controller")
        }
        // The station is looked up by rid(stationId), not the raw id; the same lookup is repeated
        // before freeing so the upsert starts from the latest stored row.
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
        val session = station?.session
        // The bill is computed up to the effective close instant: the given end time, or now.
        val closedAt = endedAt ?: ServerClock.now()
        // No bill exists when the station or its session is missing; every bill-derived total
        // below then falls back to zero or null.
        val bill = if (station != null && session != null)
            ComputeBillUseCase()(station, session.copy(discount = discount), closedAt) else null

        // A station that is already FREE and has no session was stopped before:
        // succeed without booking or queueing anything again.
        if (station != null && session == null && station.state == SessionState.FREE) {
            return AppResult.Success(Unit)
        }

        // The bill's effective discount is used instead of the requested one, so the sales, the
        // log and the payload all carry the same figure.
        val effectiveDiscount = bill?.effectiveDiscount ?: 0L
        // An unpaid close books no rental revenue, while the rental lines are still frozen below.
        val rentalTotal = if (unpaid) 0L else (bill?.rentalTotal ?: 0L)
        // Close the running station segments and freeze every still-open rental line at the
        // close instant, with its charged seconds as of that instant.
        val closedSegments = if (station != null && session != null)
            // Segments are closed with the gross time charge; the net amount is split across them
            // later by gameShares.
            closeSegments(station, session, bill?.timeCharge ?: 0L, closedAt) else emptyList()
        val finalRentals = session?.rentals.orEmpty().map { r ->
            if (!r.isOpen) r
            else {
                // The non-null assertion holds because rentals are only mapped when session is
                // non-null.
                val charged = chargedSecondsAt(r, closedAt, session!!)
                r.copy(endedAt = closedAt.epochSeconds, chargedSeconds = charged)
            }
        }

        // Book the sales and the session log locally. A failure here is contained so that the
        // station is still freed and the stop is still queued.
        if (station != null && session != null && bill != null) {
            // Any exception in the booking block is swallowed, so a partial set of sales may be
            // recorded while the station is still freed.
            runCatching {
                // Derived sale and log ids reuse the session uid; a session without one falls
                // back to a clock-based stamp.
                val sessUid = session.uid.ifBlank { Clock.System.now().toEpochMilliseconds().toString() }
                // Net game charge, e.g. a time charge of 12000 with an effective discount of 15000
                // gives 0, not -3000.
                val netGameTime = if (unpaid) 0L else (bill.timeCharge - effectiveDiscount).coerceAtLeast(0L)
                val resolvedStC = station.category.ifBlank { stationPrefix(station.name) }
                // One GAME sale per share of the net game charge; shares of zero (e.g. on an
                // unpaid close) are not booked. The id carries the share index only when the
                // session has segments.
                val shares = gameShares(station, closedSegments, bill.timeCharge, netGameTime)
                // The station catalog is only needed to resolve the categories of segments.
                val allStations = if (closedSegments.isEmpty()) emptyMap()
                    else local.getAll().associateBy { it.id }
                // Sale ids depend on the share index, so the order of shares from gameShares has
                // to stay stable for the same ids to be derived again.
                shares.forEachIndexed { i, share ->
                    if (share.amount <= 0L) return@forEachIndexed
                    // With no segments a single share is expected, so the id carries no index.
                    val saleRid = if (closedSegments.isEmpty()) "s_${sessUid}_g" else "s_${sessUid}_g$i"
                    // Category precedence: the share's own category, then the stored station's
                    // category, then the prefix derived from the share's station name.
                    val segCategory = share.category.ifBlank {
                        allStations[share.stationId]?.category?.takeIf { it.isNotBlank() }
                            ?: stationPrefix(share.stationName)
                    }
                    sales.record(
                        Sale(
                            id          = saleRid,
                            ts          = closedAt,
                            kind        = SaleKind.GAME,
                            refId       = share.stationId,
                            nameStamp   = share.stationName,
                            amount      = share.amount,
                            qty         = 1,
                            payMethod   = payMethod,
                            receiptId   = "r_$sessUid",
                            category    = segCategory
                        )
                    )
                }
                // A RENT sale is booked only when there is positive rental revenue, so unpaid
                // closes and sessions without rentals get none.
                if (rentalTotal > 0) {
                    sales.record(
                        Sale(
                            id          = "s_${sessUid}_r",
                            ts          = closedAt,
                            kind        = SaleKind.RENT,
                            refId       = station.id,
                            nameStamp   = station.name,
                            amount      = rentalTotal,
                            qty         = session.rentals.sumOf { it.qty },
                            payMethod   = payMethod,
                            receiptId   = "r_$sessUid",
                            category    = resolvedStC
                        )
                    )
                }
                // BAR sales are booked even on an unpaid close, with amount zero, so the quantity
                // and cost are still recorded.
                session.barTab.forEachIndexed { i, line ->
                    val productName = products.get(line.productId)?.name
                    sales.record(
                        Sale(
                            id          = "s_${sessUid}_b$i",
                            ts          = closedAt,
                            kind        = SaleKind.BAR,
                            refId       = line.productId,
                            nameStamp   = station.name,
                            amount      = if (unpaid) 0L else line.qty * line.unitPrice,
                            qty         = line.qty,
                            costTotal   = line.costTotal,
                            payMethod   = payMethod,
                            receiptId   = "r_$sessUid",
                            productName = productName,
                            category    = resolvedStC
                        )
                    )
                }

                // Session-log entry; an open pause is counted up to the close instant.
                val pausedTotal = session.pausedSeconds +
                    (session.pausedAt?.let { closedAt.minus(it).inWholeSeconds.coerceAtLeast(0) } ?: 0L)
                // Wall time between start and close minus all pauses, clamped at zero, e.g. 3600 s
                // elapsed with 600 s paused gives 3000 s.
                val activeSeconds = (closedAt.epochSeconds - session.startedAt.epochSeconds - pausedTotal)
                    .coerceAtLeast(0L)
                val logCategory = station.category.ifBlank { stationPrefix(station.name) }
                val log = SessionLog(
                    id              = "sl_$sessUid",
                    stationId       = station.id,
                    stationName     = station.name,
                    category        = logCategory,
                    stationType     = station.type,
                    startedAt       = session.startedAt,
                    endedAt         = closedAt,
                    activeSeconds   = activeSeconds,
                    pausedSeconds   = pausedTotal,
                    plan            = session.plan,
                    rate            = rateAt(station, closedAt),
                    // The net game charge booked above, not the bill total.
                    timeCharge      = netGameTime,
                    // Zero on an unpaid close, like the bar sales above.
                    barTotal        = if (unpaid) 0L else bill.barTotal,
                    discount        = effectiveDiscount,
                    payMethod       = payMethod,
                    isCorrection    = session.timeEdited || endedAt != null,
                    syncedAt        = ServerClock.now(),
                    rentalTotal     = rentalTotal,
                    laps            = session.laps,
                    segments        = closedSegments,
                    rentals         = finalRentals,
                    sessionUid      = session.uid
                )
                // The log id is derived from the session uid, so stopping the same session again
                // yields the same id.
                sessionLog.record(log)
            }
        }

        // The payload is built even when the station or session is missing; the session-dependent
        // fields are then null.
        val payload = OutboxPayload(
            p_station_id   = stationId,
            p_pay_method   = payMethod.name,
            p_discount     = effectiveDiscount,
            p_client_sale_uid    = session?.uid?.takeIf { it.isNotBlank() },
            p_started_at   = session?.startedAt?.epochSeconds,
            p_closed_at    = closedAt.epochSeconds,
            // Set only when an explicit end time was given.
            p_is_correction = if (endedAt != null) true else null,
            // Net game charge: time charge minus the effective discount.
            p_custom_time_seconds    = if (unpaid) 0L else bill?.let { (it.timeCharge - it.effectiveDiscount).coerceAtLeast(0) },
            // Paused seconds, an open pause counted up to the close instant.
            p_paused_total_seconds   = session?.let { s ->
                s.pausedSeconds + (s.pausedAt?.let { closedAt.minus(it).inWholeSeconds.coerceAtLeast(0) } ?: 0L)
            },
            p_bar_revenue            = if (unpaid) 0L else bill?.barTotal,
            p_rental_revenue         = rentalTotal,
            p_total                  = if (unpaid) 0L else bill?.total
        )

        // Free the station locally and clear its session, then queue the stop.
        val fresh = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        // The state is reset to FREE with no session, which makes a repeated stop take the early
        // success path.
        val cleared = fresh.copy(state = SessionState.FREE, session = null)
        local.upsert(cleared)
        // The stop is queued only after the local write succeeds; a missing station returns an
        // error before anything is queued.
        enqueue("STOP_SESSION", payload)

        // Switch the station off once the stop has been applied.
        if (station != null) fireSwitch(station, false)
        // The station is switched off with the snapshot read before the stop, and only when it was
        // found at that time.
        return AppResult.Success(Unit)
    }

}
