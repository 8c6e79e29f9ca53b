package uz.clubtime.domain.usecase

import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.repository.StationRepository

/**
 * Tuya device ownership invariant: a single [deviceId] can belong to **at most
 * one** station at a time. The invariant is enforced here before writing.
 *
 * Both [assign] and [bindDevice] delegate to [releaseOthers], so every linking
 * path first unbinds the device from any other station holding it.
 */
class BindTuyaDeviceUseCase(private val repo: StationRepository) {

    /**
     * Assign [deviceId] (or clear the binding when null) to [stationId]. If
     * bound, first unbind the same device from whatever other station currently
     * holds it.
     */
    suspend fun assign(
        stations: List<Station>,
        stationId: String,
        deviceId: String?,
    ): AppResult<Unit> {
        // Releasing other holders comes before the write, so the device is never held by two
        // stations at once; a null deviceId only clears this station and has nothing to release.
        if (deviceId != null) {
            when (val r = releaseOthers(stations, deviceId, keep = stationId)) {
                is AppResult.Error -> return r
                else -> Unit
            }
        }
        // Reached only when releasing succeeded; if a release failed earlier, this station keeps
        // its previous binding.
        return repo.setTuyaDevice(stationId, deviceId)
    }

    /**
     * Bind orchestration: clear [deviceId] from ALL stations except
     * [stationId] (releaseOthers) — a single device can't belong to two
     * stations — then bind it to [stationId]. Passing a null [stationId] only
     * clears the device from every station that holds it.
     */
    suspend fun bindDevice(
        stations: List<Station>,
        deviceId: String,
        stationId: String?,
    ): AppResult<Unit> {
        // A null stationId keeps no station, so every holder of the device is cleared.
        when (val r = releaseOthers(stations, deviceId, keep = stationId)) {
            is AppResult.Error -> return r
            else -> Unit
        }
        // Nothing to bind: after a successful release the device belongs to no station.
        if (stationId == null) return AppResult.Success(Unit)
        return repo.setTuyaDevice(stationId, deviceId)
    }

    /**
     * Unbind [deviceId] from every station (except [keep]) that currently holds
     * it. Stops at the first write error and returns that [AppResult.Error]
     * as-is.
     */
    private suspend fun releaseOthers(
        stations: List<Station>,
        deviceId: String,
        keep: String?,
    ): AppResult<Unit> {
        for (st in stations) {
            // The station being bound is skipped, so rebinding a device to its current holder
            // writes no null first.
            if (st.tuyaDeviceId == deviceId && st.id != keep) {
                // Unbinds written before a failure stay in place; nothing is rolled back.
                when (val r = repo.setTuyaDevice(st.id, null)) {
                    is AppResult.Error -> return r
                    else -> Unit
                }
            }
        }
        return AppResult.Success(Unit)
    }
}
