/*
 * Runs the station side of the club: station types, stations and their live sessions. Each change
 * is applied to the local store first and then queued in the sync outbox as a named operation with
 * an encoded payload. Most writes first ask the control manager for write permission, resolve the
 * station id through the alias store and re-read the station from the local store before copying
 * and upserting it. Stopping a session computes the bill, books game, rental and bar sales plus a
 * session log, then frees the station, queues the stop and switches its plug off in the
 * background. Bar, rental, checkpoint and transfer changes run under two mutexes.
 */
package uz.clubtime.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import uz.clubtime.core.i18n.stringsFor
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.newId
import uz.clubtime.core.util.stationPrefix
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.ProductLocalDataSource
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationDesignLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.UpdateStationRequest
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.IdAliasStore
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.encode
import uz.clubtime.data.sync.outboxJson
import uz.clubtime.data.tuya.PlugController
import uz.clubtime.data.tuya.PlugEventBus
import uz.clubtime.data.tuya.PlugFailure
import uz.clubtime.data.tuya.TuyaClient
import uz.clubtime.data.tuya.TuyaResult
import uz.clubtime.domain.model.AppNotification
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.Checkpoint
import uz.clubtime.domain.model.NotificationKind
import uz.clubtime.domain.model.NotificationSource
import uz.clubtime.domain.model.PauseSpan
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.RentalLine
import uz.clubtime.domain.model.Sale
import uz.clubtime.domain.model.SaleKind
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.SessionSegment
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeDef
import uz.clubtime.domain.model.TariffRule
import uz.clubtime.domain.model.playedSecondsAt
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.CapRules
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.domain.usecase.chargedSecondsAt
import uz.clubtime.domain.usecase.gameShares
import uz.clubtime.domain.usecase.playedSecondsAt
import uz.clubtime.domain.usecase.rateAt

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val outbox: OutboxDataSource,
    private val sales: SaleLocalDataSource,
    private val products: ProductLocalDataSource,
    private val sessionLog: SessionLogLocalDataSource,
    private val tuya: TuyaClient,
    private val plugEvents: PlugEventBus,
    private val plugs: PlugController,
    private val notifications: NotificationLocalDataSource,
    private val appScope: CoroutineScope,
    private val prefs: AppPreferences,
    private val aliases: IdAliasStore,
    private val types: StationTypeLocalDataSource,
    private val designs: StationDesignLocalDataSource,
    private val control: ControlManager,
    private val api: TimeClubApi
) : StationRepository {
    // Locks for rental and bar-tab changes.
    private val rentalMutex = Mutex()
    /**
     * Only addBarLine takes barTabMutex. The rental lock is shared by addRental, endRental,
     * transferSession and both checkpoint methods.
     */
    private val barTabMutex = Mutex()

    /**
     * Incoming station ids are mapped through the alias store before any local lookup. Most outbox
     * payloads still carry the id exactly as it was passed in.
     */
    private fun rid(id: String) = aliases.station(id)

    /** True when [at] lies further back than the allowed backdating window. */
    private fun tooOld(at: Instant): Boolean =
        ServerClock.now().epochSeconds - at.epochSeconds > prefs.backdateMaxMinutes.toLong() * 60

    /**
     * Fire-and-forget Tuya switch ON (`true`) / OFF (`false`). Does not suspend
     * the caller: the switch runs in a launch on the app scope. A failure is
     * reported via [PlugEventBus] and recorded as a notification, so the
     * operator learns that the physical lamp did not follow. `sdk:` ids are
     * skipped (no call, no failure event).
     */
    private fun fireSwitch(station: Station?, on: Boolean) {
        // A null station, or one without a device id, ends the call with no switch and no event.
        val deviceId = station?.tuyaDeviceId ?: return
        if (deviceId.startsWith("sdk:")) return        // never a real Tuya device id
        if (!tuya.isConfigured()) return               // unconfigured → configure, not "failed"
        appScope.launch {
            val outcome = plugs.setSwitch(deviceId, on)
            // The controller outcome is wrapped as a TuyaResult so the failure branch can read its
            // message.
            val res = if (outcome.ok) TuyaResult.Ok(Unit) else TuyaResult.Err(outcome.message)
            if (res is TuyaResult.Err) {
                // The failure is reported with the station name and the requested direction before
                // the notification is attempted.
                plugEvents.report(PlugFailure(station.name, on, res.message))
                // Persist a notification; failures while recording are swallowed.
                runCatching {
                    // The notification id combines the current milliseconds with a fixed suffix.
                    // The body picks the lamp-on or lamp-off failure text in the language from
                    // preferences and appends the failure message.
                    notifications.record(
                        AppNotification(
                            id = "n_${Clock.System.now().toEpochMilliseconds()}_tuya",
                            ts = Clock.System.now(),
                            source = NotificationSource.APP,
                            kind = NotificationKind.INFO,
                            title = station.name,
                            body = "${if (on) stringsFor(prefs.language).lampOnFailed else stringsFor(prefs.language).lampOffFailed}: ${res.message}",
                            stationId = station.id,
                            false,
                        ),
                    )
                }
            }
        }
    }

    override fun observeStations(): Flow<List<Station>> = local.observe()
    override fun observeTypes(): Flow<List<StationTypeDef>> = types.observe()
    override fun observeDesigns(): Flow<List<StationDesign>> = designs.observe()

    // ----- station types -----
    override suspend fun saveType(def: StationTypeDef): AppResult<Unit> {
        // A terminal without write permission gets not_controller before any store is touched.
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val name = def.name.trim().titleCased()
        // Names are trimmed and title-cased. A blank id is replaced with one from newId before the
        // definition reaches enqueueType.
        val fixed = def.copy(name = name, id = def.id.ifBlank { newId() })
        types.upsert(fixed)
        enqueueType(fixed)
        return AppResult.Success(Unit)
    }

    override suspend fun renameType(oldName: String, def: StationTypeDef): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val newName = def.name.trim().titleCased()
        // The stored row under the old name supplies the id when the incoming definition has none.
        val existing = types.getAll().firstOrNull { it.name == oldName }
        val id = def.id.ifBlank { existing?.id.orEmpty() }
        // When neither source has an id, clean gets a fresh one. The remote-delete check below
        // still tests id, the value from before that fallback.
        val clean = def.copy(name = newName, id = id.ifBlank { newId() })
        // The old row is removed only when the name really changes; the upsert then stores the
        // cleaned definition under its new name.
        if (newName != oldName) types.delete(oldName)
        types.upsert(clean)
        enqueueType(clean)
        // Without a known id the old name is also removed remotely by name.
        if (id.isBlank() && newName != oldName) {
            enqueue("DELETE_STATION_TYPE", OutboxPayload(name = oldName))
        }
        return AppResult.Success(Unit)
    }

    override suspend fun deleteTypeRecord(name: String) {
        // The row is read before the local delete so its id can choose the by-id outbox operation.
        // Without a row, or with a blank id, the delete goes out by name. This method makes no
        // write-permission check.
        val row = types.getAll().firstOrNull { it.name == name }
        types.delete(name)
        if (row != null && row.id.isNotBlank()) {
            enqueue("DELETE_STATION_TYPE_BY_ID", OutboxPayload(name = name, id = row.id))
        } else enqueue("DELETE_STATION_TYPE", OutboxPayload(name = name))
    }

    private suspend fun enqueueType(def: StationTypeDef) {
        // Definitions with an id are upserted remotely by id, the others by name. A blank designId
        // or id is sent as null.
        val op = if (def.id.isNotBlank()) "UPSERT_STATION_TYPE_BY_ID" else "UPSERT_STATION_TYPE"
        enqueue(op, OutboxPayload(
            name = def.name, kind = def.type.name, rateHourly = def.rateHourly,
            designId = def.designId.takeIf { it.isNotBlank() },
            sort = def.sort,
            id = def.id.takeIf { it.isNotBlank() },
        ))
    }

    override suspend fun reorderTypes(names: List<String>) {
        // The list position becomes the sort value, so names [Pc, Vip] give Pc sort 0 and Vip sort
        // 1.
        val all = types.getAll().associateBy { it.name }
        val stations = local.getAll()
        names.forEachIndexed { index, name ->
            var t = all[name]
            if (t == null) {
                // No stored definition: build one from a station of that category.
                val fromStation = stations.firstOrNull { it.category == name }
                t = if (fromStation != null) {
                    // The built definition takes the station's type and hourly rate. A name that
                    // matches neither a type nor a station is skipped, but the index still
                    // advances for the names after it.
                    StationTypeDef(name, fromStation.type, fromStation.rateHourly)
                } else return@forEachIndexed
            }
            val updated = t.copy(sort = index)
            types.upsert(updated)
            enqueueType(updated)
        }
    }

    /** Deletes a station type with all its stations; fails while any of them is in use. */
    override suspend fun deleteType(name: String): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // Stations belong to the type when their category equals the type name.
        val inType = local.getAll().filter { it.category == name }
        // A station counts as busy if it holds a session or has any state other than FREE. In that
        // case nothing at all is deleted.
        if (inType.any { it.session != null || it.state != SessionState.FREE }) {
            return AppResult.Error("station_busy")
        }
        // Each station is deleted locally and queued, with its id passed positionally, before the
        // type itself. The type delete uses the typeName field.
        inType.forEach { local.delete(it.id); enqueue("DELETE_STATION", OutboxPayload(it.id)) }
        types.delete(name)
        enqueue("DELETE_STATION_TYPE", OutboxPayload(typeName = name))
        return AppResult.Success(Unit)
    }

    override suspend fun sync() {
    }


    override suspend fun addStation(
        name: String,
        type: StationType,
        rateHourly: Long,
        rateVip: Long?,
        category: String?,
    ): AppResult<Station> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // Kategoriya berilmasa, nomning prefiksidan olinadi; category_id shu nomli turdan
        // olinadi, topilmasa bo'sh qoladi.
        val resolvedCategory = (category ?: stationPrefix(name)).titleCased()
        val station = Station(
            id = newId(),
            name = name.titleCased(),
            type = type,
            rateHourly = rateHourly,
            rateVip = rateVip,
            category = resolvedCategory,
            categoryId = types.getAll().find { it.name == resolvedCategory }?.id ?: "",
        )
        local.upsert(station)
        // The stored station keeps the title-cased name, but CREATE_STATION carries the name as
        // typed. An empty categoryId is sent as null.
        enqueue(
            "CREATE_STATION",
            OutboxPayload(stationId = station.id, name = name, type = type.name,
                category = station.category, categoryId = station.categoryId?.takeIf { it.isNotBlank() }, rateHourly = rateHourly, rateVip = rateVip),
        )
        return AppResult.Success(station)
    }

    // Applies START locally, queues it for the server, then fires the station switch.
    override suspend fun startSession(
        stationId: String,
        plan: PlanType,
        startedAt: Instant?,
        reservationId: String?
    ): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // Passing startedAt marks the start as backdated. It is checked against the backdating
        // window, may replace a running session, sets timeEdited, and sends forward as true
        // instead of null.
        val backdated = startedAt != null
        if (startedAt != null && tooOld(startedAt)) return AppResult.Error("too_old")
        val forward = local.getAll().firstOrNull { it.id == rid(stationId) }
        if (forward?.session != null && !backdated) {
            // A session is already running and this is not a backdated start: nothing to do.
            return AppResult.Success(Unit)
        }
        // The start instant is the backdated one or the server clock's now. It is sent in the
        // payload's endTime field as epoch seconds.
        val now = startedAt ?: ServerClock.now()
        // The new uid is both the session uid and clientSessionId. stopSession later derives its
        // sale, receipt and log ids from the same uid.
        val sessionId = newId()
        val apiType = "START_SESSION"
        val payload = OutboxPayload(
            stationId,
            planType = plan.name,
            endTime = now.epochSeconds,
            forward = true.takeIf { backdated },
            reservationId = reservationId,
            clientSessionId = sessionId
        )
        // The station is read again before the session is built. A missing station returns the
        // not-found error without queueing anything.
        val current = local.getAll().firstOrNull { it.id == rid(stationId) }

        if (current != null) {
            val startedSession = Session(
                stationId = stationId,
                startedAt = now,
                plan = plan,
                timeEdited = backdated,
                uid = sessionId
            )
            val updated = current.copy(state = SessionState.RUNNING, session = startedSession)
            local.upsert(updated)
            enqueue(apiType, payload)
            // The switch uses a fresh read, so it sees the device id of the row just stored.
            fireSwitch(local.getAll().firstOrNull { it.id == rid(stationId) }, on = true)

            return AppResult.Success(Unit)
        }

        return AppResult.Error("Station not found")
    }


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
        // An unknown station skips billing and booking, and the method ends with not-found further
        // down.
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
        val session = station?.session
        // The bill is computed up to the effective close instant: the given end time, or now.
        val closedAt = endedAt ?: ServerClock.now()
        val bill = if (station != null && session != null)
            // The bill uses the discount argument, which replaces any discount stored on the
            // session by applyDiscount.
            ComputeBillUseCase()(station, session.copy(discount = discount), closedAt) else null

        // A station that is already FREE and has no session was stopped before:
        // succeed without booking or queueing anything again.
        if (station != null && session == null && station.state == SessionState.FREE) {
            return AppResult.Success(Unit)
        }

        // Without a bill (no station or no session), the discount and rental total fall back to
        // zero.
        val effectiveDiscount = bill?.effectiveDiscount ?: 0L
        val rentalTotal = if (unpaid) 0L else (bill?.rentalTotal ?: 0L)
        // Close the running station segments and freeze every still-open rental line at the
        // close instant, with its charged seconds as of that instant.
        val closedSegments = if (station != null && session != null)
            // closeSegments receives the full time charge before any discount.
            closeSegments(station, session, bill?.timeCharge ?: 0L, closedAt) else emptyList()
        // With no session the rental list is empty, so the non-null assertion inside is only
        // reached when a session exists.
        val finalRentals = session?.rentals.orEmpty().map { r ->
            if (!r.isOpen) r
            else {
                val charged = r.chargedSecondsAt(closedAt, session!!)
                r.copy(endedAt = closedAt.epochSeconds, chargedSeconds = charged)
            }
        }

        // Book the sales and the session log locally. A failure here is contained so that the
        // station is still freed and the stop is still queued.
        if (station != null && session != null && bill != null) {
            runCatching {
                // Derived sale and log ids reuse the session uid; a session without one falls
                // back to a clock-based stamp.
                val sessUid = session.uid.ifBlank { Clock.System.now().toEpochMilliseconds().toString() }
                // Net game time is the time charge minus the effective discount, floored at zero.
                // For example, 12000 minus 15000 gives 0. An unpaid close gives 0 directly.
                val netGameTime = if (unpaid) 0L else (bill.timeCharge - effectiveDiscount).coerceAtLeast(0L)
                val resolvedStC = station.category.ifBlank { stationPrefix(station.name) }
                // One GAME sale per share of the net game charge; shares of zero (e.g. on an
                // unpaid close) are not booked. The id carries the share index only when the
                // session has segments.
                val shares = gameShares(station, closedSegments, bill.timeCharge, netGameTime)
                // The station catalog is only needed to resolve the categories of segments.
                val allStations = if (closedSegments.isEmpty()) emptyMap()
                    else local.getAll().associateBy { it.id }
                shares.forEachIndexed { i, share ->
                    if (share.amount <= 0L) return@forEachIndexed
                    val saleRid = if (closedSegments.isEmpty()) "s_${sessUid}_g" else "s_${sessUid}_g$i"
                    // A share without a category takes its station's category from the catalog,
                    // and failing that the prefix of its station name.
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
                            name        = share.stationName,
                            amount      = share.amount,
                            qty         = 1,
                            payMethod   = payMethod,
                            receiptId   = "r_$sessUid",
                            stationCategory = segCategory
                        )
                    )
                }
                // The rental sale's quantity is the summed qty of all rental lines, open or
                // closed.
                if (rentalTotal > 0) {
                    sales.record(
                        Sale(
                            id          = "s_${sessUid}_r",
                            ts          = closedAt,
                            kind        = SaleKind.RENT,
                            refId       = station.id,
                            name        = station.name,
                            amount      = rentalTotal,
                            qty         = session.rentals.sumOf { it.qty },
                            payMethod   = payMethod,
                            receiptId   = "r_$sessUid",
                            stationCategory = resolvedStC
                        )
                    )
                }
                // Every bar line becomes its own BAR sale named after the station, with the
                // product name and line cost kept separately. On an unpaid close the amount is 0,
                // but quantity and cost are still booked.
                session.barTab.forEachIndexed { i, line ->
                    val productName = products.get(line.productId)?.name
                    sales.record(
                        Sale(
                            id          = "s_${sessUid}_b$i",
                            ts          = closedAt,
                            kind        = SaleKind.BAR,
                            refId       = line.productId,
                            name        = station.name,
                            amount      = if (unpaid) 0L else line.qty * line.unitPrice,
                            qty         = line.qty,
                            cost        = line.costTotal,
                            payMethod   = payMethod,
                            receiptId   = "r_$sessUid",
                            productName = productName,
                            stationCategory = resolvedStC
                        )
                    )
                }

                // Session-log entry; an open pause is counted up to the close instant.
                val pausedTotal = session.pausedSeconds +
                    (session.pausedAt?.let { closedAt.minus(it).inWholeSeconds.coerceAtLeast(0) } ?: 0L)
                // Active seconds exclude all pauses. For example, 10:00 to 11:00 with 120 paused
                // seconds and a pause opened 30 seconds before close gives 3600 − 150 = 3450.
                val activeSeconds = (closedAt.epochSeconds - session.startedAt.epochSeconds - pausedTotal)
                    .coerceAtLeast(0L)
                val logCategory = station.category.ifBlank { stationPrefix(station.name) }
                // The log is marked manual when the start was edited or an explicit end time was
                // given. The rate is the station's rate at the close instant.
                val log = SessionLog(
                    id              = "sl_$sessUid",
                    stationId       = station.id,
                    stationName     = station.name,
                    category        = logCategory,
                    type            = station.type,
                    startedAt       = session.startedAt,
                    endedAt         = closedAt,
                    durationSec     = activeSeconds,
                    pausedSec       = pausedTotal,
                    plan            = session.plan,
                    rate            = station.rateAt(closedAt),
                    // The net game charge booked above, not the bill total.
                    timeCharge      = netGameTime,
                    // Zero on an unpaid close, like the bar sales above.
                    barTotal        = if (unpaid) 0L else bill.barTotal,
                    discount        = effectiveDiscount,
                    payMethod       = payMethod,
                    manual          = session.timeEdited || endedAt != null,
                    recordedAt      = ServerClock.now(),
                    rentalTotal     = rentalTotal,
                    laps            = session.laps,
                    segments        = closedSegments,
                    rentals         = finalRentals,
                    sessionUid      = session.uid
                )
                sessionLog.record(log)
            }
        }

        // On an unpaid close the game, bar, rental and total fields are sent as 0, while discount,
        // paused seconds and both instants still go out. Without a bill, the bar and total fields
        // are null.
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
        // The station is re-read after booking, and the freeing upsert starts from that latest
        // stored row.
        val cleared = fresh.copy(state = SessionState.FREE, session = null)
        local.upsert(cleared)
        enqueue("STOP_SESSION", payload)

        // Switch the station off once the stop has been applied.
        if (station != null) fireSwitch(station, false)
        return AppResult.Success(Unit)
    }

    /**
     * The overlap search runs on the aliased station id.
     */
    override suspend fun findOverlappingSession(
        stationId: String, start: Instant, end: Instant,
    ): SessionLog? = sessionLog.overlapping(rid(stationId), start, end)

    override suspend fun voidSession(stationId: String): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")

        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
        val s = station?.session

        // A session with bar items or an edited time cannot be voided.
        if (s != null && s.barTab.isNotEmpty()) return AppResult.Error("void_has_bar")
        if (s != null && s.timeEdited) return AppResult.Error("void_edited")

        // The void log carries zero charges, zero paused time, CASH and manual=true. Its duration
        // runs from the session start to now. Its id is clock-based, while sessionUid keeps the
        // session's uid.
        if (station != null && s != null) {
            // Local log entry for the voided session; a failure here does not stop the void.
            runCatching {
                val now = ServerClock.now()
                sessionLog.record(SessionLog(
                    "sl_${Clock.System.now().toEpochMilliseconds()}_v",
                    station.id,
                    station.name,
                    station.category.ifBlank { stationPrefix(station.name) },
                    station.type,
                    s.startedAt,
                    now,
                    (now.epochSeconds - s.startedAt.epochSeconds).coerceAtLeast(0L),
                    0L,
                    s.plan,
                    station.rateAt(now),
                    0L,
                    0L,
                    0L,
                    PayMethod.CASH,
                    true,
                    sessionUid = s.uid,
                ))
            }
        }

        // A station without a session still queues VOID_SESSION, with a null uid and a null start.
        val payload = OutboxPayload(
            stationId = stationId,
            sessionUid = s?.uid?.takeIf { it.isNotBlank() },
            voidedAt = ServerClock.now().epochSeconds,
            sessionStartedAt = s?.startedAt?.epochSeconds,
        )

        // Free the station locally, then queue the void for sync.
        val result: AppResult<Unit> = run {
            // The run block lets the not-found case leave with an error while the success path
            // goes on to the switch.
            val current = local.getAll().firstOrNull { it.id == rid(stationId) }
                ?: return@run AppResult.Error("Station not found")
            local.upsert(current.copy(state = SessionState.FREE, session = null))
            enqueue("VOID_SESSION", payload)
            AppResult.Success(Unit)
        }
        // The plug is switched off only after the station has been freed and the void queued.
        if (result is AppResult.Success) fireSwitch(station, false)
        return result
    }

    override suspend fun addManualSession(
        stationId: String, startedAt: Instant, endedAt: Instant,
        plan: PlanType, payMethod: PayMethod, total: Long, discount: Long,
    ): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // A manual session needs an existing station and a start inside the backdating window. The
        // end time is not checked.
        val station = local.getAll().firstOrNull { it.id == rid(stationId) } ?: return AppResult.Error("Station not found")
        if (tooOld(startedAt)) return AppResult.Error("too_old")

        // clientTxUuid becomes the log's sessionUid and the outbox's clientTxUuid. The local sale
        // and log ids use the millisecond stamp instead.
        val clientTxUuid = newId()
        val now = Clock.System.now()
        val stamp = now.toEpochMilliseconds()
        val stCat = station.category.ifBlank { stationPrefix(station.name) }
        // Local write failures are ignored; the outbox entry is queued regardless.
        runCatching {
            // A zero total books no game sale, but the log is still written. The sale is
            // timestamped at endedAt.
            if (total > 0) {
                sales.record(Sale("s_${stamp}_m", endedAt, SaleKind.GAME, station.id,
                    station.name, total, 1, payMethod = payMethod, receiptId = "r_$stamp",
                    stationCategory = stCat))
            }
            sessionLog.record(SessionLog(
                id = "sl_${stamp}_m", stationId = station.id, stationName = station.name,
                category = stCat, type = station.type,
                startedAt = startedAt, endedAt = endedAt,
                durationSec = (endedAt.epochSeconds - startedAt.epochSeconds).coerceAtLeast(0),
                pausedSec = 0, plan = plan,
                rate = station.rateAt(startedAt),
                timeCharge = total, barTotal = 0, discount = discount,
                payMethod = payMethod, manual = true,
                recordedAt = ServerClock.now(),
                sessionUid = clientTxUuid))
        }
        // The same total is sent in both total and totalUzs.
        enqueue("MANUAL_SESSION", OutboxPayload(
            stationId = stationId, plan = plan.name, payMethod = payMethod.name,
            discount = discount, total = total, clientTxUuid = clientTxUuid,
            startedAtEpoch = startedAt.epochSeconds, endedAtEpoch = endedAt.epochSeconds,
            totalUzs = total))
        return AppResult.Success(Unit)
    }

    override suspend fun setTuyaDevice(stationId: String, deviceId: String?): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val station = local.getAll().firstOrNull { it.id == rid(stationId) } ?: return AppResult.Error("Station not found")
        // The server is updated first, and the local device id changes only after that call
        // returns. Any failure from either step returns no_internet.
        return runCatching {
            // A null device id is sent as an empty string but stored locally as null.
            api.updateStation(rid(stationId), UpdateStationRequest(tuyaDeviceId = deviceId ?: ""))
            local.upsert(station.copy(tuyaDeviceId = deviceId))
        }.fold({ AppResult.Success(Unit) }, { AppResult.Error("no_internet") })
    }

    override suspend fun setPower(stationId: String, on: Boolean) {
        // An unknown station gives null, which fireSwitch ignores.
        fireSwitch(local.getAll().firstOrNull { it.id == rid(stationId) }, on)
    }

    // Station repository: the discount, update and delete operations check write permission,
    // look up the station and store the change locally; update and delete also queue it for sync.

    override suspend fun applyDiscount(stationId: String, amount: Long): AppResult<Unit> {
        // No outbox entry is queued here, and stopSession bills with its own discount argument
        // instead of this stored value.
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val current = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        // The discount is stored on the running session; a station without one keeps no session.
        local.upsert(current.copy(session = current.session?.copy(discount = amount)))
        return AppResult.Success(Unit)
    }

    override suspend fun updateStation(
        stationId: String,
        name: String,
        type: StationType,
        rateHourly: Long,
        rateVip: Long?,
        category: String?,
        tariffs: List<TariffRule>?,
    ): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val st = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        // A null category keeps the current one; a given category is title-cased.
        val fixedCategory = category?.titleCased() ?: st.category
        // Resolve the category id by name, falling back to the station's current id.
        val catId = types.getAll().firstOrNull { it.name == fixedCategory }
            ?.id?.takeIf { it.isNotBlank() } ?: st.categoryId
        // Null tariffs keep the stored list. Tariffs are sent as a JSON list only when given.
        local.upsert(
            st.copy(
                name = name.titleCased(), type = type, rateHourly = rateHourly,
                rateVip = rateVip, category = fixedCategory, categoryId = catId,
                tariffs = tariffs ?: st.tariffs,
            ),
        )
        enqueue(
            "UPDATE_STATION",
            OutboxPayload(stationId = stationId, name = name, type = type.name,
                          category = fixedCategory, categoryId = catId.takeIf { it.isNotBlank() },
                          rateHourly = rateHourly, rateVip = rateVip,
                          tariffs = tariffs?.let { outboxJson.encodeToString(ListSerializer(TariffRule.serializer()), it) }),
        )
        return AppResult.Success(Unit)
    }

    override suspend fun deleteStation(stationId: String): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // Here the resolved id goes into both the local delete and the payload. A station not
        // found locally is still deleted and queued.
        val id = rid(stationId)
        // Ижро этилаётган компьютерни ўчириб бўлмайди.
        val current = local.getAll().firstOrNull { it.id == id }
        if (current?.session != null || (current != null && current.state != SessionState.FREE)) {
            return AppResult.Error("station_busy")
        }
        local.delete(id)
        enqueue("DELETE_STATION", OutboxPayload(stationId = id))
        return AppResult.Success(Unit)
    }

    override suspend fun pauseSession(stationId: String): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // The payload holds only the station id. Locally, pausedAt is stamped with server now and
        // a new open pause span is appended.
        val payload = OutboxPayload(stationId)
        val s = local.getAll().find { it.id == rid(stationId) } ?: return AppResult.Error("Station not found")
        val now = ServerClock.now()
        local.upsert(s.copy(
            state = SessionState.PAUSED,
            session = s.session?.copy(pausedAt = now, pauses = s.session.pauses + PauseSpan(from = now.epochSeconds)),
        ))
        // The local change is applied first, then queued for the server
        enqueue("PAUSE", payload)
        return AppResult.Success(Unit)
    }

    override suspend fun resumeSession(stationId: String): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val payload = OutboxPayload(stationId)
        val s = local.getAll().find { it.id == rid(stationId) } ?: return AppResult.Error("Station not found")
        val sess = s.session
        val now = ServerClock.now()
        // The open pause's length is added to pausedSeconds, so 60 stored seconds and a pause
        // opened 100 seconds ago give 160. Every open span is closed at now.
        val extra = if (sess != null && sess.pausedAt != null)
            (now.epochSeconds - sess.pausedAt.epochSeconds).coerceAtLeast(0L) else 0L
        local.upsert(s.copy(
            state = SessionState.RUNNING,
            session = sess?.copy(
                pausedAt = null,
                pausedSeconds = sess.pausedSeconds + extra,
                pauses = sess.pauses.map { if (it.isOpen) it.copy(to = now.epochSeconds) else it },
            ),
        ))
        enqueue("RESUME", payload)
        return AppResult.Success(Unit)
    }

    override suspend fun setCap(stationId: String, cap: Cap): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val op = "SET_CAP"
        // The until-clock is sent as its string form. The payload is built before the station
        // lookup.
        val payload = OutboxPayload(
            stationId = stationId,
            capType = cap.type.name, capAmount = cap.amount,
            capUntilClock = cap.untilClock?.toString(), capLeadMinutes = cap.leadMinutes,
        )
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        // A station without a session stores no cap, but SET_CAP is still queued.
        val updated = station.copy(session = station.session?.copy(cap = cap))
        local.upsert(updated)
        enqueue(op, payload)
        return AppResult.Success(Unit)
    }

    override suspend fun changePlan(stationId: String, plan: PlanType): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val op = "CHANGE_PLAN"
        val payload = OutboxPayload(stationId = stationId, newPlan = plan.name)

        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        val session = station.session
        // Choosing the current plan again leaves the station unchanged but still queues
        // CHANGE_PLAN.
        val updated = if (session != null && session.plan != plan) {
            val now = ServerClock.now()
            // Keep the time charge accrued so far under the old plan, rebase the plan segment at now
            // and add any running pause to the paused seconds.
            val prefixCharge = ComputeBillUseCase().invoke(station, session, now).timeCharge
            // The running pause is folded into pausedSeconds, so 60 stored seconds and a pause
            // begun 40 seconds ago give 100. pausedAt then moves to now so that stretch is not
            // counted twice.
            val ongoing = session.pausedAt?.let { (now - it).inWholeSeconds.coerceAtLeast(0L) } ?: 0L
            station.copy(
                session = session.copy(
                    plan = plan,
                    carriedCharge = prefixCharge,
                    rateChangedAt = now,
                    pausedSeconds = session.pausedSeconds + ongoing,
                    pausedAt = session.pausedAt?.let { now },
                    // Pauses so far belong to the old segment, so the new one starts counting from here.
                    pausedSecondsAtChange = session.pausedSeconds + ongoing,
                    cap = if (plan == PlanType.VIP) null else session.cap, // VIP sessions drop the cap
                ),
            )
        } else station
        local.upsert(updated)
        enqueue(op, payload)
        return AppResult.Success(Unit)
    }

    override suspend fun addBarLine(
        stationId: String,
        productId: String,
        qty: Int,
        unitPrice: Long,
    ): AppResult<Unit> = barTabMutex.withLock {
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return@withLock AppResult.Error("Station not found")
        val session = station.session ?: return@withLock AppResult.Error("No session")
        // Stock is read under the aliased product id, while bar lines are matched and queued by
        // the id as passed in.
        val product = products.get(aliases.product(productId))
        val existing = session.barTab.toMutableList()
        if (qty > 0) {
            if (product == null) return@withLock AppResult.Error("Product not found")
            // Additions need the product and enough stock. The line's unit price is reset to the
            // current sell price and cost accumulates at the current cost price: adding 2 at cost
            // 150 to a line costing 300 gives 600.
            if (product.stock < qty) return@withLock AppResult.Error("Out of stock: ${product.name}")
            val i = existing.indexOfFirst { it.productId == productId }
            if (i >= 0) {
                val old = existing[i]
                existing[i] = old.copy(
                    qty = old.qty + qty,
                    unitPrice = product.sellPrice,
                    costTotal = old.costTotal + qty * product.costPrice,
                )
            } else {
                existing.add(BarLine(productId, qty, product.sellPrice, qty * product.costPrice))
            }
        } else if (qty < 0) {
            // Return items: shrink the line at its average unit cost, dropping it once empty.
            val idx = existing.indexOfFirst { it.productId == productId }
            if (idx >= 0) {
                val old = existing[idx]
                val returned = minOf(-qty, old.qty)
                // Average unit cost uses integer division. Returning 2 of 3 items costing 300
                // leaves 1 item at cost 100. Returning 5 removes the line, since only 3 can come
                // back.
                val unitCost = if (old.qty > 0) old.costTotal / old.qty else 0L
                val newQty = old.qty - returned
                if (newQty <= 0) {
                    existing.removeAt(idx)
                } else {
                    existing[idx] = old.copy(
                        qty = newQty,
                        costTotal = (old.costTotal - unitCost * returned).coerceAtLeast(0L),
                    )
                }
            }
        }
        // Stock moves by −qty whenever the product exists, so a return of −2 adds 2 to stock and
        // qty 0 rewrites the product unchanged.
        product?.let { products.upsert(it.copy(stock = it.stock - qty)) }
        // The transform swaps in the bar tab built above, leaving a station without a session as
        // it is.
        mutate(
            stationId,
            "ADD_BAR",
            OutboxPayload(stationId = stationId, productId = productId, qty = qty),
        ) { st -> st.copy(session = st.session?.copy(barTab = existing) ?: st.session) }
    }

    override suspend fun addRental(stationId: String, item: RentalItem, qty: Int): AppResult<Unit> = rentalMutex.withLock {
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        // A non-positive quantity is accepted as a no-op.
        if (qty <= 0) return@withLock AppResult.Success(Unit)
        val stations = local.getAll()
        val s = stations.find { it.id == rid(stationId) } ?: return@withLock AppResult.Error("Station not found")
        val session = s.session ?: return@withLock AppResult.Error("no_session")
        // Guard oversell across the club (stock can be shared between stations).
        val inUse = stations.sumOf { st -> st.session?.rentals?.filter { it.itemId == item.id && it.isOpen }?.sumOf { it.qty } ?: 0 }
        // With 4 units of an item, 3 open across all stations and a request for 2, the check 3 + 2
        // > 4 rejects it.
        if (inUse + qty > item.quantity) return@withLock AppResult.Error("rental_unavailable")
        // The line starts at server now, with the session's current paused seconds as its
        // baseline. Rental changes are stored locally only; no outbox entry is queued.
        val line = RentalLine(id = newId(), itemId = item.id, name = item.name, qty = qty,
            rateHourly = item.rateHourly, startedAt = ServerClock.now().epochSeconds,
            pausedSecondsAtStart = session.pausedSeconds)      // aligned to the session
        local.upsert(s.copy(session = session.copy(rentals = session.rentals + line)))
        AppResult.Success(Unit)
    }

    override suspend fun endRental(stationId: String, lineId: String): AppResult<Unit> = rentalMutex.withLock {
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        val stations = local.getAll()
        val s = stations.find { it.id == rid(stationId) } ?: return@withLock AppResult.Error("Station not found")
        val session = s.session ?: return@withLock AppResult.Error("no_session")
        val now = ServerClock.now()
        // An unknown or already closed line leaves the list unchanged, and the call still
        // succeeds.
        val lines = session.rentals.map { line ->
            if (line.id == lineId && line.isOpen)
                // Freeze the billed time at end.
                line.copy(endedAt = now.epochSeconds,
                    chargedSeconds = line.chargedSecondsAt(now, session))
            else line
        }
        local.upsert(s.copy(session = session.copy(rentals = lines)))
        AppResult.Success(Unit)
    }

    // Moves a running session from one station to a free one under the rental lock:
    // the current segment is closed with its charge, and a new segment starts on the target station.

    override suspend fun transferSession(fromStationId: String, toStationId: String): AppResult<Unit> = rentalMutex.withLock {
        // The plain returns inside withLock leave transferSession directly, and the lock is
        // released on the way out.
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val all = local.getAll()
        val from = all.find { it.id == rid(fromStationId) } ?: return AppResult.Error("Station not found")
        val to = all.find { it.id == rid(toStationId) } ?: return AppResult.Error("Station not found")
        if (from.id == to.id) return AppResult.Error("same_station")
        val s = from.session ?: return AppResult.Error("no_session")
        if (to.session != null) return AppResult.Error("station_busy")
        val now = ServerClock.now()
        // The bill at now gives the whole session's time charge so far, across all earlier
        // segments.
        val bill = ComputeBillUseCase().invoke(from, s, now)
        val nowPausedSec = s.pausedSeconds + (s.pausedAt?.let { (now - it).inWholeSeconds.coerceAtLeast(0) } ?: 0L)
        // A session that never moved has no segments, so one is built for the origin station from
        // the session start.
        val base = s.segments.ifEmpty {
            listOf(SessionSegment(from.id, from.name, from.rateHourly, s.startedAt.epochSeconds))
        }
        val done = base.dropLast(1)
        val startedAt = base.last().startedAt
        val startPause = base.last().pausedAtStart
        // The closed segment's charge is the bill beyond earlier segments, and its played seconds
        // exclude pauses since it began. For example, a segment started at 1000 with 60 paused
        // seconds and closed at 4600 with 660 gives 3600 − 600 = 3000.
        val closed = base.last().copy(
            endedAt = now.epochSeconds,
            charge = (bill.timeCharge - done.sumOf { segment -> segment.charge }).coerceAtLeast(0),
            playedSec = (now.epochSeconds - startedAt - (nowPausedSec - startPause)).coerceAtLeast(0),
        )
        // The new segment runs at the target's hourly rate and records the paused total at
        // transfer as its baseline.
        val newSegment = SessionSegment(to.id, to.name, to.rateHourly, now.epochSeconds, pausedAtStart = nowPausedSec)
        // capни шу станция бюджети учун қайта ҳисоблаш
        val carried = s.cap?.let { CapRules.carryOver(it, closed.charge) }
        // carriedCharge keeps the full charge so far, while rateChangedAt and
        // pausedSecondsAtChange rebase billing at now, as changePlan does.
        val movedSession = s.copy(
            stationId = to.id,
            cap = carried, carriedCharge = bill.timeCharge, rateChangedAt = now, pausedSeconds = nowPausedSec,
            pausedAt = s.pausedAt?.let { now },
            pausedSecondsAtChange = nowPausedSec,
            segments = done + closed + newSegment,
        )
        local.upsert(from.copy(state = SessionState.FREE, session = null))
        // The target takes over the origin's state, so a paused session stays paused. The origin
        // is freed without touching either plug.
        local.upsert(to.copy(state = from.state, session = movedSession))
        // capAmount is sent only for a money cap.
        enqueue(
            "TRANSFER_SESSION",
            OutboxPayload(
                stationId = fromStationId, toStationId = toStationId, clientSessionId = s.uid.ifBlank { null },
                epochSeconds = now.epochSeconds,
                capAmount = carried?.takeIf { it.type == CapType.MONEY }?.amount,
            ),
        )
        AppResult.Success(Unit)
    }

    override suspend fun addCheckpoint(stationId: String): AppResult<Unit> = rentalMutex.withLock {
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return@withLock AppResult.Error("Station not found")
        val session = station.session ?: return@withLock AppResult.Error("no_session")
        val now = ServerClock.now()
        val bill = ComputeBillUseCase().invoke(station, session, now)
        // Снимок начисления и учтённого времени (playedSeconds) в момент чекпойнта.
        val lap = Checkpoint(
            at = now.epochSeconds,
            charge = bill.timeCharge,
            playedSec = session.playedSecondsAt(now),
        )
        local.upsert(station.copy(session = session.copy(laps = session.laps + lap)))
        AppResult.Success(Unit)
    }

    override suspend fun undoCheckpoint(stationId: String): AppResult<Unit> = rentalMutex.withLock {
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return@withLock AppResult.Error("Station not found")
        val session = station.session ?: return@withLock AppResult.Error("no_session")
        // With no laps the call succeeds without writing.
        if (session.laps.isNotEmpty()) {
            local.upsert(station.copy(session = session.copy(laps = session.laps.dropLast(1))))
        }
        AppResult.Success(Unit)
    }

    /**
     * Закрывает последний сегмент сессии: фиксирует момент закрытия, начисление сегмента
     * (остаток timeCharge за вычетом предыдущих сегментов, не меньше нуля) и сколько учтено лимитом.
     */
    private fun closeSegments(
        station: Station,
        session: Session,
        timeCharge: Long,
        closedAt: Instant,
    ): List<SessionSegment> {
        // Without segments the list is empty, and stopSession then uses the un-indexed GAME sale
        // id.
        if (session.segments.isEmpty()) return emptyList()
        val before = session.segments.dropLast(1)
        val last = session.segments.last()
        val closedAtSec = closedAt.epochSeconds
        // With earlier charges 4000 and 3000 and a timeCharge of 10000, the last segment gets
        // 3000. With a timeCharge of 6000 it would get −1000, floored to 0.
        val beforeSum = before.sumOf { it.charge }
        return before + last.copy(
            endedAt = closedAtSec,
            charge = (timeCharge - beforeSum).coerceAtLeast(0),
            playedSec = last.playedSecondsAt(session, closedAt), // учтено на момент закрытия
        )
    }

    /** Локально применяет мутацию к станции и ставит операцию в очередь outbox. */
    private suspend inline fun mutate(
        stationId: String,
        opType: String,
        payload: OutboxPayload,
        transform: (Station) -> Station,
    ): AppResult<Unit> {
        // The station is re-read at call time, so the transform sees the latest stored row.
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        local.upsert(transform(station))
        enqueue(opType, payload)
        return AppResult.Success(Unit)
    }

    private suspend fun enqueue(type: String, payload: OutboxPayload) {
        // Each queued operation is stamped with wall-clock milliseconds, not the server clock used
        // for session times.
        outbox.enqueue(type, encode(payload), Clock.System.now().toEpochMilliseconds())
    }
}

private const val LEGACY_SDK_PREFIX = "sdk:"
