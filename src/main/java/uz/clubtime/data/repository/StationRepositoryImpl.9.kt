package uz.clubtime.data.repository

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.newId
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.stationPrefix
import uz.clubtime.data.local.SaleLocalDataSource
import uz.clubtime.data.local.SessionLogLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.UpdateStationRequest
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Sale
import uz.clubtime.domain.model.SaleKind
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.rateAt

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val sales: SaleLocalDataSource,
    private val sessionLog: SessionLogLocalDataSource,
    private val control: ControlManager,
    private val api: TimeClubApi,
) : StationRepository {

    override suspend fun addManualSession(
        stationId: String, startedAt: Instant, endedAt: Instant,
        plan: PlanType, payMethod: PayMethod, total: Long, discount: Long,
    ): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // Stations are matched against rid(stationId), not the raw id; the same mapping is used
        // for the API call in setTuyaDevice.
        val station = local.getAll().firstOrNull { it.id == rid(stationId) } ?: return AppResult.Error("Station not found")
        if (tooOld(startedAt)) return AppResult.Error("too_old")

        // The same clientTxUuid goes into the local log and the outbox payload, linking the two
        // records of one manual session.
        val clientTxUuid = newId()
        val now = Clock.System.now()
        val stamp = now.toEpochMilliseconds()
        val stCat = station.category.ifBlank { stationPrefix(station.name) }
        // Local write failures are ignored; the outbox entry is queued regardless.
        runCatching {
            // A zero or negative total records no sale, only the session log entry.
            if (total > 0) {
                // Sale and log ids derive from the current millisecond, so two manual sessions
                // recorded in the same millisecond produce the same ids.
                sales.record(Sale("s_${stamp}_m", endedAt, SaleKind.GAME, station.id,
                    station.name, total, 1, payMethod = payMethod, receiptUuid = "r_$stamp",
                    category = stCat))
            }
            sessionLog.record(SessionLog(
                id = "sl_${stamp}_m", stationId = station.id, stationName = station.name,
                stationCategory = stCat, stationType = station.type,
                startedAt = startedAt, endedAt = endedAt,
                durationSec = (endedAt.epochSeconds - startedAt.epochSeconds).coerceAtLeast(0),
                paidSec = 0, plan = plan,
                ratePerHourUzs = rateAt(station, startedAt),
                total = total, remainingAtStart = 0, discount = discount,
                payMethod = payMethod, endedByAdmin = true,
                syncTs = ServerClock.now(),
                clientTxUuid = clientTxUuid))
        }
        // The outbox payload carries the caller's stationId as given, not station.id, and is
        // queued even when the local sale or log write threw.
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
        return runCatching {
            // A null deviceId is sent to the server as an empty string but stored locally as null.
            api.updateStation(rid(stationId), UpdateStationRequest(tuyaDeviceId = deviceId ?: ""))
            // The local copy is updated only after the API call returns without throwing; any
            // failure is reported as no_internet.
            local.upsert(station.copy(deviceId = deviceId))
        }.fold({ AppResult.Success(Unit) }, { AppResult.Error("no_internet") })
    }

    /**
     * This does not check allowWrite, and an unknown station passes null to fireSwitch.
     */
    override suspend fun setPower(stationId: String, on: Boolean) {
        fireSwitch(local.getAll().firstOrNull { it.id == rid(stationId) }, on)
    }

}
