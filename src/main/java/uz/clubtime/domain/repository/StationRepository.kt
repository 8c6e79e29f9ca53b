package uz.clubtime.domain.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.StationTypeDef
import uz.clubtime.domain.model.TariffRule

/**
 * Stations, their types and designs, and the live billing session on each station.
 */
interface StationRepository {
    /**
     * Pulls station data from the server; the observe flows then emit it.
     */
    suspend fun sync()

    /** Flat station feed. */
    fun observeStations(): Flow<List<Station>>

    /** Station types, reactive. */
    fun observeTypes(): Flow<List<StationTypeDef>>

    /** Station designs, reactive. */
    fun observeDesigns(): Flow<List<StationDesign>>

    /** Create or edit a station type. */
    suspend fun saveType(def: StationTypeDef): AppResult<Unit>

    /** Rename the type [oldName] to the one described by [def]. */
    suspend fun renameType(oldName: String, def: StationTypeDef): AppResult<Unit>

    /** Delete a station type. */
    suspend fun deleteType(name: String): AppResult<Unit>

    /**
     * Unlike [deleteType], returns nothing, so callers get no success or failure signal.
     */
    suspend fun deleteTypeRecord(name: String)

    /** Reorder station types. */
    suspend fun reorderTypes(names: List<String>)

    /** Add a station. Returns the created station on success. */
    suspend fun addStation(
        name: String,
        type: StationType,
        rateHourly: Long,
        rateVip: Long?,
        category: String? = null,
    ): AppResult<Station>

    /**
     * Takes the full editable set each time; [tariffs] defaults to null, which is not the same as
     * an empty list.
     */
    suspend fun updateStation(
        stationId: String,
        name: String,
        type: StationType,
        rateHourly: Long,
        rateVip: Long?,
        category: String? = null,
        tariffs: List<TariffRule>? = null,
    ): AppResult<Unit>

    /** Start billing a session; [reservationId] is the reservation being converted, if any. */
    suspend fun startSession(
        stationId: String,
        plan: PlanType,
        startedAt: Instant? = null,
        reservationId: String? = null,
    ): AppResult<Unit>

    /**
     * Drops the running session on [stationId] without settling it with a pay method.
     */
    suspend fun voidSession(stationId: String): AppResult<Unit>

    /**
     * Returns a logged session on [stationId] that overlaps [start] to [end], or null when none
     * does.
     */
    suspend fun findOverlappingSession(stationId: String, start: Instant, end: Instant): SessionLog?

    suspend fun addManualSession(
        stationId: String,
        startedAt: Instant,
        endedAt: Instant,
        plan: PlanType,
        payMethod: PayMethod,
        total: Long,
        discount: Long = 0L,
    ): AppResult<Unit>

    /** Stop the running session on [stationId] and settle it with [payMethod]. */
    suspend fun stopSession(
        stationId: String,
        payMethod: PayMethod,
        discount: Long = 0L,
        unpaid: Boolean = false,
        endedAt: Instant? = null,
    ): AppResult<Unit>

    /** Pause/resume live counting. */
    suspend fun pauseSession(stationId: String): AppResult<Unit>

    /**
     * Counterpart of [pauseSession]; restarts live counting.
     */
    suspend fun resumeSession(stationId: String): AppResult<Unit>

    /**
     * Adds [qty] of [productId] to the station's running session at [unitPrice] per unit.
     */
    suspend fun addBarLine(stationId: String, productId: String, qty: Int, unitPrice: Long): AppResult<Unit>

    /**
     * Switches the running session to [plan].
     */
    suspend fun changePlan(stationId: String, plan: PlanType): AppResult<Unit>

    /**
     * Sets [cap] on the station's running session.
     */
    suspend fun setCap(stationId: String, cap: Cap): AppResult<Unit>

    /** Apply a discount to the running session. */
    suspend fun applyDiscount(stationId: String, amount: Long): AppResult<Unit>

    /** Delete a station. */
    suspend fun deleteStation(stationId: String): AppResult<Unit>

    /** Link a Tuya device to the station; null unlinks it. */
    suspend fun setTuyaDevice(stationId: String, deviceId: String?): AppResult<Unit>

    /**
     * Returns Unit, so a failed power switch gives the caller no result.
     */
    suspend fun setPower(stationId: String, on: Boolean)

    /**
     * Adds [qty] of [item] as a rental line; [endRental] closes that line by its id.
     */
    suspend fun addRental(stationId: String, item: RentalItem, qty: Int): AppResult<Unit>

    suspend fun endRental(stationId: String, lineId: String): AppResult<Unit>

    /** Move a running session to another station. */
    suspend fun transferSession(fromStationId: String, toStationId: String): AppResult<Unit>

    /**
     * [undoCheckpoint] reverses a checkpoint added here on the same station.
     */
    suspend fun addCheckpoint(stationId: String): AppResult<Unit>

    suspend fun undoCheckpoint(stationId: String): AppResult<Unit>
}
