package uz.clubtime.data.repository

import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.newId
import uz.clubtime.core.util.stationPrefix
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.repository.StationRepository

/**
 * Creates stations in local storage and records each creation as an outbox entry under
 * ControlManager's write check.
 */
class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val types: StationTypeLocalDataSource,
    private val control: ControlManager,
) : StationRepository {

    override suspend fun addStation(
        name: String,
        type: StationType,
        rateHourly: Long,
        rateVip: Long?,
        category: String?,
    ): AppResult<Station> {
        // Nothing is stored or queued unless allowWrite() passes; otherwise the call returns
        // Error("not_controller").
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        // Kategoriya berilmasa, nomning prefiksidan olinadi; category_id shu nomli turdan
        // olinadi, topilmasa bo'sh qoladi.
        val resolvedCategory = (category ?: stationPrefix(name)).titleCased()
        val station = Station(
            id = newId(),
            name = name.titleCased(),
            type = type,
            rateHourly = rateHourly,
            rateVip = rateVip,
            category = resolvedCategory,
            categoryId = types.getAll().find { it.name == resolvedCategory }?.id ?: "",
        )
        // The local copy is written before enqueueing.
        local.upsert(station)
        // The payload carries the raw name, not the title-cased one, and sends categoryId as null
        // when no matching type was found.
        enqueue(
            "CREATE_STATION",
            OutboxPayload(stationId = station.id, name = name, type = type.name,
                category = station.category, categoryId = station.categoryId?.takeIf { it.isNotBlank() }, rateHourly = rateHourly, rateVip = rateVip),
        )
        return AppResult.Success(station)
    }
}
