package uz.clubtime.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import uz.clubtime.db.StationEntity
import uz.clubtime.db.StationEntityQueries
import uz.clubtime.db.TimeClubDb
import uz.clubtime.domain.model.Station

/**
 * SQLDelight маълумот манбаи (станциялар).
 * Observe/read `Dispatchers.Default` да, replaceAll — битта транзакция ичида.
 */
class StationLocalDataSource(private val db: TimeClubDb) {
    /**
     * A getter, so the queries object is read from db on each access rather than held in a field.
     */
    private val q: StationEntityQueries get() = db.stationEntityQueries

    fun observe(): Flow<List<Station>> =
        q.selectAll().asFlow().mapToList(Dispatchers.Default)
            .map { it.map(StationEntity::toDomain) }

    suspend fun count(): Long = withContext(Dispatchers.Default) { q.count().executeAsOne() }

    suspend fun getAll(): List<Station> = withContext(Dispatchers.Default) {
        q.selectAll().executeAsList().map(StationEntity::toDomain)
    }

    /** Мавжуд иш сеансига (state/таймер) тегмасдан фақат мета майдонларини янгилайди. */
    suspend fun updateMeta(station: Station): Unit = withContext(Dispatchers.Default) {
        val a = station.toEntityArgs()
        // Arguments are positional, so their order must match the generated query's parameters;
        // swapping two columns of the same type would still compile but write the wrong fields.
        q.updateMeta(a.name, a.type, a.rateHourly, a.rateVip, a.category, a.categoryId, a.tuyaDeviceId, a.tariffsJson, a.id)
    }

    suspend fun upsert(station: Station): Unit = withContext(Dispatchers.Default) {
        val a = station.toEntityArgs()
        q.upsert(a.id, a.name, a.type, a.rateHourly, a.rateVip, a.state, a.plan, a.startedAt, a.pausedSeconds,
            a.pausedAt, a.capType, a.capAmount, a.capUntilClock, a.capLead, a.barTabJson, a.discount, a.carriedCharge,
            a.rateChangedAt, a.pausedAtChange, a.category, a.categoryId, a.tuyaDeviceId, a.timeEdited, a.sessionUid,
            a.rentalsJson, a.lapsJson, a.segmentsJson, a.tariffsJson, a.pausesJson)
    }

    suspend fun delete(id: String): Unit = withContext(Dispatchers.Default) { q.deleteById(id) }

    /**
     * An empty list leaves the table empty.
     */
    suspend fun replaceAll(stations: List<Station>): Unit = withContext(Dispatchers.Default) {
        // Inside the transaction, readers never see the cleared table before it is refilled, and
        // an exception partway through the loop rolls back the clear as well.
        db.transaction {
            q.clearAll()
            stations.forEach { s ->
                val a = s.toEntityArgs()
                q.upsert(a.id, a.name, a.type, a.rateHourly, a.rateVip, a.state, a.plan, a.startedAt, a.pausedSeconds,
                    a.pausedAt, a.capType, a.capAmount, a.capUntilClock, a.capLead, a.barTabJson, a.discount, a.carriedCharge,
                    a.rateChangedAt, a.pausedAtChange, a.category, a.categoryId, a.tuyaDeviceId, a.timeEdited, a.sessionUid,
                    a.rentalsJson, a.lapsJson, a.segmentsJson, a.tariffsJson, a.pausesJson)
            }
        }
    }
}
