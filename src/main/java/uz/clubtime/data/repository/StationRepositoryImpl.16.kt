package uz.clubtime.data.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.encode
import uz.clubtime.domain.model.Checkpoint
import uz.clubtime.domain.model.SessionSegment
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.playedSecondsAt
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.ComputeBillUseCase
import uz.clubtime.domain.usecase.playedSecondsAt

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val outbox: OutboxDataSource,
    private val control: ControlManager,
    private val rentalMutex: Mutex,
) : StationRepository {

    /**
     * The whole read, modify and upsert runs under rentalMutex, so two concurrent checkpoint or
     * undo calls cannot read the same laps list and overwrite each other's change.
     */
    override suspend fun addCheckpoint(stationId: String): AppResult<Unit> = rentalMutex.withLock {
        // Writes are refused before any lookup when this device is not allowed to write.
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return@withLock AppResult.Error("Station not found")
        val session = station.session ?: return@withLock AppResult.Error("no_session")
        // ServerClock rather than the device clock is used, so the lap time and bill match the
        // session's server-based timing.
        val now = ServerClock.now()
        val bill = ComputeBillUseCase().invoke(station, session, now)
        // Снимок начисления и учтённого времени (playedSeconds) в момент чекпойнта.
        val lap = Checkpoint(
            startedAt = now.epochSeconds,
            lapCharge = bill.timeCharge,
            playedSeconds = playedSecondsAt(session, now),
        )
        // Laps are append-only here, so undoCheckpoint can remove the newest lap with dropLast.
        local.upsert(station.copy(session = session.copy(laps = session.laps + lap)))
        AppResult.Success(Unit)
    }

    override suspend fun undoCheckpoint(stationId: String): AppResult<Unit> = rentalMutex.withLock {
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return@withLock AppResult.Error("Station not found")
        val session = station.session ?: return@withLock AppResult.Error("no_session")
        // With no laps, undo is a no-op and still returns Success.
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
        // A session with no segments yields an empty list and not an error.
        if (session.segments.isEmpty()) return emptyList()
        val before = session.segments.dropLast(1)
        val last = session.segments.last()
        val closedAtSec = closedAt.epochSeconds
        val beforeSum = before.sumOf { it.charge }
        // The last segment takes the rest of the total. For example, timeCharge 500 with earlier
        // charges 200 and 150 gives 150. If earlier charges exceed the total, the result is 0,
        // never negative.
        return before + last.copy(
            endedAt = closedAtSec,
            charge = (timeCharge - beforeSum).coerceAtLeast(0),
            playedSeconds = playedSecondsAt(last, session, closedAt), // учтено на момент закрытия
        )
    }

    /** Локально применяет мутацию к станции и ставит операцию в очередь outbox. */
    private suspend inline fun mutate(
        stationId: String,
        opType: String,
        payload: OutboxPayload,
        transform: (Station) -> Station,
    ): AppResult<Unit> {
        // This takes no lock itself. Callers that need serialized writes must hold rentalMutex.
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        // The local state is updated before the outbox entry is queued.
        local.upsert(transform(station))
        enqueue(opType, payload)
        return AppResult.Success(Unit)
    }

    private suspend fun enqueue(type: String, payload: OutboxPayload) {
        // The enqueue time comes from the device clock, unlike ServerClock used for billing.
        outbox.enqueue(type, encode(payload), Clock.System.now().toEpochMilliseconds())
    }
}
