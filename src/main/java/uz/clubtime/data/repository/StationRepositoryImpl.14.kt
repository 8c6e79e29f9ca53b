package uz.clubtime.data.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.newId
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.RentalLine
import uz.clubtime.domain.repository.StationRepository
import uz.clubtime.domain.usecase.chargedSecondsAt

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val control: ControlManager,
    private val rentalMutex: Mutex,
) : StationRepository {

    /**
     * Both writers take the shared rentalMutex so the stock check and the upsert cannot interleave
     * with another add or end.
     */
    override suspend fun addRental(stationId: String, item: RentalItem, qty: Int): AppResult<Unit> = rentalMutex.withLock {
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        // A zero or negative qty is a no-op success, after the controller check but before any
        // lookup.
        if (qty <= 0) return@withLock AppResult.Success(Unit)
        val stations = local.getAll()
        val s = stations.find { it.id == rid(stationId) } ?: return@withLock AppResult.Error("Station not found")
        val session = s.session ?: return@withLock AppResult.Error("no_session")
        // Guard oversell across the club (stock can be shared between stations).
        val inUse = stations.sumOf { st -> st.session?.rentals?.filter { it.itemId == item.id && it.isOpen }?.sumOf { it.qty } ?: 0 }
        // Oversell is checked against open lines summed over every station's session, so stock
        // held at another station counts; e.g. quantity 3 with 2 open elsewhere allows qty 1,
        // rejects qty 2.
        if (inUse + qty > item.quantity) return@withLock AppResult.Error("rental_unavailable")
        val line = RentalLine(id = newId(), itemId = item.id, itemName = item.name, qty = qty,
            rate = item.rateHourly, startedAt = ServerClock.now().epochSeconds,
            pauseStartedAt = session.pausedSeconds)      // aligned to the session
        local.upsert(s.copy(session = session.copy(rentals = session.rentals + line)))
        AppResult.Success(Unit)
    }

    override suspend fun endRental(stationId: String, lineId: String): AppResult<Unit> = rentalMutex.withLock {
        if (!control.allowWrite()) return@withLock AppResult.Error("not_controller")
        val stations = local.getAll()
        val s = stations.find { it.id == rid(stationId) } ?: return@withLock AppResult.Error("Station not found")
        val session = s.session ?: return@withLock AppResult.Error("no_session")
        val now = ServerClock.now()
        // An unknown or already closed lineId leaves every line unchanged yet still upserts and
        // reports success.
        val lines = session.rentals.map { line ->
            if (line.id == lineId && line.isOpen)
                // Freeze the billed time at end.
                line.copy(endedAt = now.epochSeconds,
                    chargedSeconds = chargedSecondsAt(line, now, session))
            else line
        }
        local.upsert(s.copy(session = session.copy(rentals = lines)))
        AppResult.Success(Unit)
    }

}
