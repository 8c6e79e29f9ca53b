package uz.clubtime.data.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.SessionSegment
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.CapRules
import uz.clubtime.domain.usecase.ComputeBillUseCase

// Moves a running session from one station to a free one under the rental lock:
// the current segment is closed with its charge, and a new segment starts on the target station.
class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val control: ControlManager,
    private val rentalMutex: Mutex = Mutex(),
) : StationRepository {

    /**
     * All checks and both upserts run under rentalMutex, so two transfers or a transfer and
     * another rental change cannot interleave between reading stations and writing them back.
     */
    override suspend fun transferSession(fromStationId: String, toStationId: String): AppResult<Unit> = rentalMutex.withLock {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val all = local.getAll()
        val from = all.find { it.id == rid(fromStationId) } ?: return AppResult.Error("Station not found")
        val to = all.find { it.id == rid(toStationId) } ?: return AppResult.Error("Station not found")
        if (from.id == to.id) return AppResult.Error("same_station")
        val s = from.session ?: return AppResult.Error("no_session")
        if (to.session != null) return AppResult.Error("station_busy")
        val now = ServerClock.now()
        val bill = ComputeBillUseCase().invoke(from, s, now)
        // Total paused seconds up to now, counting an ongoing pause; a clock earlier than pausedAt
        // adds 0 rather than a negative amount.
        val nowPausedSec = s.pausedSeconds + (s.pausedAt?.let { (now - it).inWholeSeconds.coerceAtLeast(0) } ?: 0L)
        // A session with no segments is treated as one segment on the source station from
        // startedAt, so the closing step always has a last segment.
        val base = s.segments.ifEmpty {
            listOf(SessionSegment(from.id, from.name, from.rateHourly, s.startedAt.epochSeconds))
        }
        val done = base.dropLast(1)
        val startedAt = base.last().startedAt
        val startPause = base.last().pausedAtStart
        // The bill covers the whole session, so the closed segment's charge is the total minus
        // earlier segments. Example: timeCharge 30000 with done charges 12000 gives 18000. Seconds
        // exclude only pauses since this segment began.
        val closed = base.last().copy(
            endedAt = now.epochSeconds,
            charge = (bill.timeCharge - done.sumOf { segment -> segment.charge }).coerceAtLeast(0),
            seconds = (now.epochSeconds - startedAt - (nowPausedSec - startPause)).coerceAtLeast(0),
        )
        // The new segment records pause time so far, so its own paused seconds can later be taken
        // as a difference.
        val seg2 = SessionSegment(to.id, to.name, to.rateHourly, now.epochSeconds, pausedAtStart = nowPausedSec)
        // capни шу станция бюджети учун қайта ҳисоблаш
        val carried = s.cap?.let { CapRules.carryOver(it, closed.charge) }
        val sess2 = s.copy(
            stationId = to.id,
            cap = carried, lastTimeCharge = bill.timeCharge, lastTickAt = now, pausedSeconds = nowPausedSec,
            segments = done + closed + seg2,
        )
        // The source is freed before the target is written.
        local.upsert(from.copy(state = SessionState.FREE, session = null))
        local.upsert(to.copy(state = from.state, session = sess2))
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
}
