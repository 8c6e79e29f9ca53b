package uz.clubtime.data.repository

import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.ComputeBillUseCase

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val control: ControlManager,
) : StationRepository {

    override suspend fun setCap(stationId: String, cap: Cap): AppResult<Unit> {
        // The controller check comes before any local change, so a refused call leaves local data
        // and the outbox untouched.
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val op = "SET_CAP"
        val payload = OutboxPayload(
            stationId = stationId,
            capType = cap.type.name, capAmount = cap.amount,
            capUntilClock = cap.untilClock?.toString(), capLeadMinutes = cap.leadMinutes,
        )
        // An unknown station returns an error before the upsert and enqueue, so nothing is queued
        // for it.
        val station = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        // With no active session the station is stored unchanged, but SET_CAP is still queued.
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
        // If there is no session or the plan is the same, nothing is re-billed, but CHANGE_PLAN is
        // still saved and queued.
        val updated = if (session != null && session.plan != plan) {
            val now = ServerClock.now()
            // Keep the time charge accrued so far under the old plan, rebase the plan segment at now
            // and add any running pause to the paused seconds.
            val prefixCharge = ComputeBillUseCase().invoke(station, session, now).timeCharge
            // A pause that started at 10:00 with now at 10:05 adds 300 seconds. A pausedAt later
            // than now adds 0 instead of a negative value.
            val ongoing = session.pausedAt?.let { (now - it).inWholeSeconds.coerceAtLeast(0L) } ?: 0L
            station.copy(
                session = session.copy(
                    plan = plan,
                    timeCharge = prefixCharge,
                    planSince = now,
                    pausedSeconds = session.pausedSeconds + ongoing,
                    cap = if (plan == PlanType.VIP) null else session.cap, // VIP sessions drop the cap
                ),
            )
        } else station
        // The local upsert happens before the enqueue.
        local.upsert(updated)
        enqueue(op, payload)
        return AppResult.Success(Unit)
    }
}
