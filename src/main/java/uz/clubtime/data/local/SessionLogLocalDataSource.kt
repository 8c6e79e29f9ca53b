package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import uz.clubtime.data.remote.dto.SessionLogDto
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.encode
import uz.clubtime.data.sync.outboxJson
import uz.clubtime.db.ReportManualByStation
import uz.clubtime.db.ReportVoidedByStation
import uz.clubtime.db.SessionLogEntity
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.Checkpoint
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.RentalLine
import uz.clubtime.domain.model.SessionSegment
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.usecase.loggedCharge
import uz.clubtime.domain.usecase.loggedSeconds

/**
 * Local [SessionLog] data source. A recorded log is written to the local table and then enqueued as a
 * `CREATE_SESSION_LOG` outbox entry for the server. All statements run on [Dispatchers.Default].
 */
class SessionLogLocalDataSource(
    private val db: TimeClubDb,
    private val outbox: OutboxDataSource,
) {
    /**
     * This is a getter rather than a stored field, so it reads db.sessionLogEntityQueries on every
     * use.
     */
    private val queries get() = db.sessionLogEntityQueries

    /** Reactive list of all session logs. */
    fun observe(): Flow<List<SessionLog>> =
        queries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toDomain() } }

    /** Reactive logs between [start] and [end] (epoch seconds), at most [limit] rows. */
    fun observeBetween(start: Instant, end: Instant, limit: Long): Flow<List<SessionLog>> =
        queries.selectBetween(start.epochSeconds, end.epochSeconds, limit)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toDomain() } }

    /**
     * On-demand rental-by-name summary over the logs between [start] and [endExclusive], aggregated
     * client-side from the non-voided rows. Not reactive.
     */
    suspend fun rentalUses(start: Instant, endExclusive: Instant): List<RentalUse> =
        withContext(Dispatchers.Default) {
            // Reuses the domain helpers for seconds and charge so the totals match the bill computation.
            queries.selectBetween(start.epochSeconds, endExclusive.epochSeconds, MAX_SHIFT_LOGS).executeAsList()
                .map { it.toDomain() }
                .filterNot { it.voided }
                .flatMap { it.rentals }
                .groupBy { it.name }
                .map { (name, r) ->
                    RentalUse(name, r.sumOf { it.qty }, r.sumOf { it.loggedSeconds }, r.sumOf { it.loggedCharge })
                }
                .sortedByDescending { it.qty }
        }

    /** Live VOID totals per station between [start] and [endExclusive], aggregated in SQL. */
    fun observeVoided(start: Instant, endExclusive: Instant): Flow<List<VoidedAgg>> =
        queries.reportVoidedByStation(start.epochSeconds, endExclusive.epochSeconds)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toDomain() } }

    /** Live MANUAL totals per station between [start] and [endExclusive], aggregated in SQL. */
    fun observeManual(start: Instant, endExclusive: Instant): Flow<List<VoidedAgg>> =
        queries.reportManualByStation(start.epochSeconds, endExclusive.epochSeconds)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toDomain() } }

    /**
     * A session already logged on [stationId] whose span overlaps `[start, end]`, or null when nothing
     * collides.
     */
    suspend fun overlapping(stationId: String, start: Instant, end: Instant): SessionLog? =
        withContext(Dispatchers.Default) {
            // Arguments go in as (end, start), not (start, end): an overlap test compares the
            // stored start against this session's end and the stored end against this session's
            // start. Swapping them back would only catch logs that sit fully inside the span.
            queries.selectOverlapping(stationId, end.epochSeconds, start.epochSeconds).executeAsOneOrNull()?.toDomain()
        }

    /**
     * Record a closed session: insert the row, then enqueue the `CREATE_SESSION_LOG` outbox entry.
     */
    suspend fun record(log: SessionLog) {
        // A null type is stored as an empty string, so the column must accept "" as the "no type"
        // value.
        withContext(Dispatchers.Default) {
            // Encoding happens before insertLog so a serialization failure throws before any row
            // is written.
            val lapsJson = logJson.encodeToString(log.laps)
            val segmentsJson = logJson.encodeToString(log.segments)
            val rentalsJson = logJson.encodeToString(log.rentals)
            queries.insertLog(
                id = log.id,
                stationId = log.stationId,
                stationName = log.stationName,
                category = log.category,
                stationType = log.type?.name.orEmpty(),
                startedAt = log.startedAt.epochSeconds,
                endedAt = log.endedAt.epochSeconds,
                durationSec = log.durationSec,
                pausedSec = log.pausedSec,
                plan = log.plan.name,
                rate = log.rate,
                timeCharge = log.timeCharge,
                barTotal = log.barTotal,
                discount = log.discount,
                payMethod = log.payMethod.name,
                voided = if (log.voided) 1L else 0L,
                manual = if (log.manual) 1L else 0L,
                recordedAt = log.recordedAt?.epochSeconds,
                sessionUid = log.sessionUid,
                rentalTotal = log.rentalTotal,
                // Laps, segments and rentals are stored as JSON in the row.
                lapsJson = lapsJson,
                segmentsJson = segmentsJson,
                rentalsJson = rentalsJson,
            )
        }
        // The enqueue runs after the insert has finished and outside its context. If the insert
        // throws, nothing is queued for the server. The two steps share no transaction, so a
        // failure in enqueue leaves the row stored locally with no outbox entry.
        outbox.enqueue(
            type = "CREATE_SESSION_LOG",
            payload = OutboxPayload(
                sessionLogJson = outboxJson.encodeToString(SessionLogDto.serializer(), log.toDto()),
            ).encode(),
            now = Clock.System.now().toEpochMilliseconds(),
        )
    }

    /**
     * Upsert the server's session logs into the local table in one transaction. Additive only; nothing is
     * deleted here.
     */
    suspend fun upsertFromServer(rows: List<SessionLog>) {
        // This writes the same columns as record but does not enqueue anything, so rows pulled
        // from the server are never sent back through the outbox.
        withContext(Dispatchers.Default) {
            // Running everything in one transaction means a failure on any row rolls back the
            // whole batch. It also means observers of selectAll and the report queries are
            // notified once rather than once per row.
            db.transaction {
                // An empty list commits a transaction that changes nothing.
                rows.forEach { l ->
                    queries.upsertLog(
                        id = l.id,
                        stationId = l.stationId,
                        stationName = l.stationName,
                        category = l.category,
                        stationType = l.type?.name.orEmpty(),
                        startedAt = l.startedAt.epochSeconds,
                        endedAt = l.endedAt.epochSeconds,
                        durationSec = l.durationSec,
                        pausedSec = l.pausedSec,
                        plan = l.plan.name,
                        rate = l.rate,
                        timeCharge = l.timeCharge,
                        barTotal = l.barTotal,
                        discount = l.discount,
                        payMethod = l.payMethod.name,
                        voided = if (l.voided) 1L else 0L,
                        manual = if (l.manual) 1L else 0L,
                        recordedAt = l.recordedAt?.epochSeconds,
                        sessionUid = l.sessionUid,
                        rentalTotal = l.rentalTotal,
                        lapsJson = logJson.encodeToString(l.laps),
                        segmentsJson = logJson.encodeToString(l.segments),
                        rentalsJson = logJson.encodeToString(l.rentals),
                    )
                }
            }
        }
    }

    /**
     * Re-point every local log on station [oldId] to [newId].
     */
    suspend fun remapStation(oldId: String, newId: String) {
        withContext(Dispatchers.Default) {
            // The new id comes first and the old id second, matching a statement that sets the
            // station id to the new value where it equals the old one. Reversing them would
            // rewrite the wrong station's logs.
            queries.remapStationId(newId, oldId)
        }
    }

    /**
     * With at most MAX_SHIFT_LOGS rows, a range holding more logs than that gives rentalUses
     * totals drawn from only the rows selectBetween returns. The voided filter is applied after
     * this cap, so voided rows still count toward it.
     */
    private companion object {
        /** Row cap for the [rentalUses] aggregation. */
        const val MAX_SHIFT_LOGS = 2000L
    }
}

/** JSON of the laps, segments and rentals columns; unknown keys are skipped on read. */
internal val logJson = dbJson

/** Broken JSON columns read as empty lists; unknown enum names fall back to defaults. */
internal fun SessionLogEntity.toDomain() = SessionLog(
    id = id, stationId = stationId, stationName = stationName, category = category,
    type = enumOrNull<StationType>(stationType),
    startedAt = Instant.fromEpochSeconds(startedAt), endedAt = Instant.fromEpochSeconds(endedAt),
    durationSec = durationSec, pausedSec = pausedSec, plan = enumOrNull<PlanType>(plan) ?: PlanType.HOURLY,
    rate = rate, timeCharge = timeCharge, barTotal = barTotal, discount = discount,
    payMethod = enumOrNull<PayMethod>(payMethod) ?: PayMethod.CASH,
    voided = voided != 0L, manual = manual != 0L, recordedAt = recordedAt?.let(Instant::fromEpochSeconds),
    rentalTotal = rentalTotal,
    laps = runCatching { logJson.decodeFromString<List<Checkpoint>>(lapsJson) }.getOrDefault(emptyList()),
    segments = runCatching { logJson.decodeFromString<List<SessionSegment>>(segmentsJson) }.getOrDefault(emptyList()),
    rentals = runCatching { logJson.decodeFromString<List<RentalLine>>(rentalsJson) }.getOrDefault(emptyList()),
    sessionUid = sessionUid,
)

internal fun ReportVoidedByStation.toDomain() = VoidedAgg(stationId, stationName, category, cnt.toInt())
internal fun ReportManualByStation.toDomain() = VoidedAgg(stationId, stationName, category, cnt.toInt())

fun SessionLog.toDto() = SessionLogDto(
    id = id, stationId = stationId, stationName = stationName, category = category, type = type?.name,
    startedAt = startedAt.epochSeconds, endedAt = endedAt.epochSeconds, durationSec = durationSec, pausedSec = pausedSec,
    plan = plan.name, rate = rate, timeCharge = timeCharge, barTotal = barTotal, discount = discount,
    payMethod = payMethod.name, voided = voided, manual = manual, recordedAt = recordedAt?.epochSeconds,
    rentalTotal = rentalTotal, laps = laps, segments = segments, rentals = rentals, sessionUid = sessionUid,
)
