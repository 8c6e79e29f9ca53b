package uz.clubtime.data.repository

import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.PauseSpan
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.repository.StationRepository

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val control: ControlManager,
) : StationRepository {

    override suspend fun pauseSession(stationId: String): AppResult<Unit> {
        // Writes are refused unless this device holds control, before any local change or queued
        // payload.
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val payload = OutboxPayload(stationId)
        // The lookup compares against rid(stationId), not the raw id, so both calls must use the
        // same mapping.
        val s = local.getAll().find { it.id == rid(stationId) } ?: return AppResult.Error("Station not found")
        val now = ServerClock.now()
        // A null session stays null; only the state flips to PAUSED and a new open PauseSpan is
        // appended.
        local.upsert(s.copy(
            state = SessionState.PAUSED,
            session = s.session?.copy(pausedAt = now, pauses = s.session.pauses + PauseSpan(pausedAtEpoch = now.epochSeconds)),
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
        // Paused time is measured from pausedAt to the server clock, never negative; e.g. paused
        // at 1000, resumed at 1090 adds 90 to pausedSeconds. With no session or no pausedAt,
        // nothing is added.
        val extra = if (sess != null && sess.pausedAt != null)
            (now.epochSeconds - sess.pausedAt.epochSeconds).coerceAtLeast(0L) else 0L
        local.upsert(s.copy(
            state = SessionState.RUNNING,
            session = sess?.copy(
                pausedAt = null,
                pausedSeconds = sess.pausedSeconds + extra,
                pauses = sess.pauses.map { if (it.isOpen) it.copy(resumedAtEpoch = now.epochSeconds) else it },
            ),
        ))
        // Like pause, the local row is updated before the RESUME is queued.
        enqueue("RESUME", payload)
        return AppResult.Success(Unit)
    }

}
