package uz.clubtime.data.repository

import uz.clubtime.core.util.AppResult
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationTypeDef
import uz.clubtime.domain.repository.StationRepository

class StationRepositoryImpl(
    private val local: StationLocalDataSource,
    private val types: StationTypeLocalDataSource,
    private val control: ControlManager,
) : StationRepository {

    /**
     * Each listed name gets sortOrder equal to its position in names, for example names ["PC",
     * "VR"] gives PC 0 and VR 1; names absent from the list keep their old order.
     */
    override suspend fun reorderTypes(names: List<String>) {
        val all = types.getAll().associateBy { it.name }
        val stations = local.getAll()
        names.forEachIndexed { index, name ->
            var t = all[name]
            if (t == null) {
                // No stored definition: build one from a station of that category.
                val fromStation = stations.firstOrNull { it.category == name }
                t = if (fromStation != null) {
                    StationTypeDef(name, fromStation.type, fromStation.rateHourly)
                } else return@forEachIndexed
            }
            val updated = t.copy(sortOrder = index)
            types.upsert(updated)
            enqueueType(updated)
        }
    }

    /** Deletes a station type with all its stations; fails while any of them is in use. */
    override suspend fun deleteType(name: String): AppResult<Unit> {
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val inType = local.getAll().filter { it.category == name }
        // A station counts as busy if it has a session or is in any state but FREE, and one busy
        // station blocks the whole delete.
        if (inType.any { it.session != null || it.state != SessionState.FREE }) {
            return AppResult.Error("station_busy")
        }
        // Stations are removed before their type, and each removal is queued on its own so peers
        // receive every DELETE_STATION before DELETE_STATION_TYPE.
        inType.forEach { local.delete(it.id); enqueue("DELETE_STATION", OutboxPayload(it.id)) }
        types.delete(name)
        enqueue("DELETE_STATION_TYPE", OutboxPayload(typeName = name))
        return AppResult.Success(Unit)
    }

    override suspend fun sync() {
    }

}
