package uz.clubtime.data.repository

import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.repository.StationRepository

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val control: ControlManager
) : StationRepository {

    // Applies START locally, queues it for the server, then fires the station switch.
    override suspend fun startSession(
        stationId: String,
        plan: PlanType,
        startedAt: Instant?,
        reservationId: String?
    ): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val backdated = startedAt != null
        // A backdated start is refused before any state changes if tooOld rejects it.
        if (startedAt != null && tooOld(startedAt)) return AppResult.Error("too_old")
        val forward = local.getAll().firstOrNull { it.id == rid(stationId) }
        // A backdated start is allowed even when a session is already recorded, and replaces it.
        if (forward?.session != null && !backdated) {
            // A session is already running and this is not a backdated start: nothing to do.
            return AppResult.Success(Unit)
        }
        // Without a backdated time the start is stamped with ServerClock time, so the local
        // session and the queued payload share one instant.
        val now = startedAt ?: ServerClock.now()
        val sessionId = newId()
        val apiType = "START_SESSION"
        // endTime carries the start instant in epoch seconds; forward is true only for backdated
        // starts and null otherwise.
        val payload = OutboxPayload(
            stationId,
            planType = plan.name,
            endTime = now.epochSeconds,
            forward = true.takeIf { backdated },
            reservationId = reservationId,
            clientSessionId = sessionId
        )
        val current = local.getAll().firstOrNull { it.id == rid(stationId) }

        if (current != null) {
            val startedSession = Session(
                id = stationId,
                startTime = now,
                plan = plan,
                forward = backdated,
                clientSessionId = sessionId
            )
            val updated = current.copy(state = SessionState.RUNNING, session = startedSession)
            // The local write comes before enqueue, so the station shows RUNNING even before the
            // server accepts the command.
            local.upsert(updated)
            enqueue(apiType, payload)
            // Re-reads the station after the upsert so the switch is fired with the RUNNING state
            // just written, not the stale copy.
            fireSwitch(local.getAll().firstOrNull { it.id == rid(stationId) }, on = true)

            return AppResult.Success(Unit)
        }

        return AppResult.Error("Station not found")
    }

}
