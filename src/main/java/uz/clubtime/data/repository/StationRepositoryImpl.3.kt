package uz.clubtime.data.repository

import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.newId
import uz.clubtime.core.util.titleCased
import uz.clubtime.data.local.StationTypeLocalDataSource
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.data.sync.OutboxPayload
import uz.clubtime.domain.model.StationTypeDef
import uz.clubtime.domain.repository.StationRepository

class StationRepositoryImpl(
    private val types: StationTypeLocalDataSource,
    private val control: ControlManager,
) : StationRepository {

    override suspend fun renameType(oldName: String, def: StationTypeDef): AppResult<Unit> {
        // A refused write returns before any local or outbox change.
        if (!control.allowWrite()) return AppResult.Error("not_controller")
        val newName = def.name.trim().titleCased()
        // This lookup must run before the delete below, which removes the row that holds the old
        // id.
        val existing = types.getAll().firstOrNull { it.name == oldName }
        val id = def.id.ifBlank { existing?.id.orEmpty() }
        // The id falls back to the stored row's id and then to a fresh one, so the saved record
        // never has a blank id and is always sent by id.
        val clean = def.copy(name = newName, id = id.ifBlank { newId() })
        // Removing the old name first keeps a rename from leaving both names stored; an unchanged
        // name is just overwritten by the upsert.
        if (newName != oldName) types.delete(oldName)
        types.upsert(clean)
        enqueueType(clean)
        // Without a known id the old name is also removed remotely by name.
        if (id.isBlank() && newName != oldName) {
            enqueue("DELETE_STATION_TYPE", OutboxPayload(name = oldName))
        }
        return AppResult.Success(Unit)
    }

    override suspend fun deleteTypeRecord(name: String) {
        // The row is read before deleting so its id is still available for the remote delete.
        val row = types.getAll().firstOrNull { it.name == name }
        types.delete(name)
        if (row != null && row.id.isNotBlank()) {
            enqueue("DELETE_STATION_TYPE_BY_ID", OutboxPayload(name = name, id = row.id))
        } else enqueue("DELETE_STATION_TYPE", OutboxPayload(name = name))
    }

    private suspend fun enqueueType(def: StationTypeDef) {
        val op = if (def.id.isNotBlank()) "UPSERT_STATION_TYPE_BY_ID" else "UPSERT_STATION_TYPE"
        enqueue(op, OutboxPayload(
            name = def.name, kind = def.type.name, rateHourly = def.rateHourly,
            designId = def.designId.takeIf { it.isNotBlank() },
            sort = def.sort,
            id = def.id.takeIf { it.isNotBlank() },
        ))
    }
}
