package uz.clubtime.data.repository

import kotlinx.serialization.builtins.ListSerializer
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.data.sync.outboxJson
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.TariffRule
import uz.clubtime.domain.repository.StationRepository

// Station repository: the discount, update and delete operations check write permission,
// look up the station and store the change locally; update and delete also queue it for sync.
public class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val types: StationTypeLocalDataSource,
    private val control: ControlManager,
) : StationRepository {

    override suspend fun applyDiscount(stationId: String, amount: Long): AppResult<Unit> {
        // Writes are refused before any lookup when this device is not allowed to write, so
        // nothing is stored or queued.
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // Stations are matched against rid(stationId), not the raw argument.
        val current = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        // The discount is stored on the running session; a station without one keeps no session.
        local.upsert(current.copy(session = current.session?.copy(discount = amount)))
        // Discounts are written locally only; nothing is queued for sync.
        return AppResult.Success(Unit)
    }

    override suspend fun updateStation(
        stationId: String,
        name: String,
        type: StationType,
        rateHourly: Long,
        rateVip: Long?,
        category: String?,
        tariffs: List<TariffRule>?,
    ): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val st = local.getAll().firstOrNull { it.id == rid(stationId) }
            ?: return AppResult.Error("Station not found")
        // A null category keeps the station's current one. A given category is title-cased so it
        // matches the names in the type table.
        val fixedCategory = category?.titleCased() ?: st.category
        // Resolve the category id by name, falling back to the station's current id.
        val catId = types.getAll().firstOrNull { it.name == fixedCategory }
            ?.id?.takeIf { it.isNotBlank() } ?: st.categoryId
        local.upsert(
            st.copy(
                name = name.titleCased(), type = type, rateHourly = rateHourly,
                rateVip = rateVip, category = fixedCategory, categoryId = catId,
                tariffs = tariffs ?: st.tariffs,
            ),
        )
        // The outbox payload carries the name as passed in, while the stored name is title-cased.
        // A blank category id is sent as null. Tariffs are encoded as a JSON string only when
        // supplied, otherwise null.
        enqueue(
            "UPDATE_STATION",
            OutboxPayload(stationId = stationId, name = name, type = type.name,
                          category = fixedCategory, categoryId = catId.takeIf { it.isNotBlank() },
                          rateHourly = rateHourly, rateVip = rateVip,
                          tariffs = tariffs?.let { outboxJson.encodeToString(ListSerializer(TariffRule.serializer()), it) }),
        )
        return AppResult.Success(Unit)
    }

    override suspend fun deleteStation(stationId: String): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val id = rid(stationId)
        // Ижро этилаётган компьютерни ўчириб бўлмайди.
        val current = local.getAll().firstOrNull { it.id == id }
        // A busy station (open session or non-FREE state) is refused. An id with no local station
        // passes this check, so the delete and its outbox entry still go through.
        if (current?.session != null || (current != null && current.state != SessionState.FREE)) {
            return AppResult.Error("station_busy")
        }
        local.delete(id)
        // This queues the resolved id from rid, not the raw stationId argument.
        enqueue("DELETE_STATION", OutboxPayload(stationId = id))
        return AppResult.Success(Unit)
    }
}
