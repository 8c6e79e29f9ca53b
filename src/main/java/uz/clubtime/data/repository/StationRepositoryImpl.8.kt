package uz.clubtime.data.repository

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.stationPrefix
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.rateAt

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val sessionLog: SessionLogLocalDataSource,
    private val control: ControlManager,
) : StationRepository {

    override suspend fun findOverlappingSession(
        stationId: String, start: Instant, end: Instant,
    ): SessionLog? = sessionLog.overlapping(rid(stationId), start, end)

    override suspend fun voidSession(stationId: String): AppResult<Unit> {
        // Writes are refused unless this device holds control, before anything is read or changed.
        if (!control.allowWrite()) return AppResult.Error("not_controller")

        // A missing station or session skips the checks and the log entry; the void still runs.
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
        val s = station?.session

        // A session with bar items or an edited time cannot be voided.
        if (s != null && s.barTab.isNotEmpty()) return AppResult.Error("void_has_bar")
        if (s != null && s.timeEdited) return AppResult.Error("void_edited")

        if (station != null && s != null) {
            // Local log entry for the voided session; a failure here does not stop the void.
            runCatching {
                // The log's end time and duration use server time; only the log id uses the device
                // clock. Started 600 seconds before now gives a duration of 600.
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
                    sessionId = s.uid,
                ))
            }
        }

        // The payload is built even when no session is open; a blank uid is sent as null.
        val payload = OutboxPayload(
            stationId = stationId,
            sessionUid = s?.uid?.takeIf { it.isNotBlank() },
            voidedAt = ServerClock.now().epochSeconds,
            sessionStartedAt = s?.startedAt?.epochSeconds,
        )

        // Free the station locally, then queue the void for sync.
        val result: AppResult<Unit> = run {
            // The station is read again after logging, so the copy written is the latest stored
            // one.
            val current = local.getAll().firstOrNull { it.id == rid(stationId) }
                ?: return@run AppResult.Error("Station not found")
            local.upsert(current.copy(state = SessionState.FREE, session = null))
            enqueue("VOID_SESSION", payload)
            AppResult.Success(Unit)
        }
        // The switch gets the station read before the bar-tab and edit checks, not the re-read
        // copy, and is never called when the station was not found on re-read.
        if (result is AppResult.Success) fireSwitch(station, false)
        return result
    }

}
