package uz.clubtime.data.repository

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.DiagSandbox
import uz.clubtime.core.util.newId
import uz.clubtime.data.local.RentalItemLocalDataSource
import uz.clubtime.data.local.StationLocalDataSource
import uz.clubtime.data.mapper.toDomain
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.RentalItemDto
import uz.clubtime.data.sync.serverDetail
import uz.clubtime.domain.model.RentalItem

/**
 * Repository of rentable products. Reads serve the local cache, [refresh]
 * pulls the server list and replaces the cache.
 *
 * Mutations go to the server first: a failed save/delete returns its error
 * instead of changing the cache. A product with an open rental line on a
 * station can't be deleted.
 */
class RentalRepository(
    private val api: TimeClubApi,
    private val local: RentalItemLocalDataSource,
    private val stations: StationLocalDataSource,
) {
    fun observeItems(): Flow<List<RentalItem>> = local.observe()

    suspend fun all(): List<RentalItem> = local.getAll()

    suspend fun get(id: String): RentalItem? = local.get(id)

    /** Pulls the server catalog and replaces the cache. */
    suspend fun refresh(): AppResult<Unit> {
        if (DiagSandbox.enabled) return AppResult.Success(Unit)
        val rows = try {
            api.getRentalItems()
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as a network
            // error; this java.util.concurrent type is what kotlinx.coroutines aliases its
            // CancellationException to.
            if (e is CancellationException) throw e
            return AppResult.Error(e.toMessage(), e)
        }
        local.replaceAll(rows.mapNotNull { it.toDomain() }, force = true)
        return AppResult.Success(Unit)
    }

    /** Create/update by client id; a blank id gets a fresh one. */
    suspend fun save(item: RentalItem): AppResult<RentalItem> {
        // The id is fixed before the sandbox check, so both paths store and return the same id.
        val toSave = item.copy(id = item.id.ifBlank { newId() })
        if (DiagSandbox.enabled) {
            local.upsert(toSave)
            return AppResult.Success(toSave)
        }
        try {
            api.putRentalItem(
                id = toSave.id,
                dto = RentalItemDto(
                    id = toSave.id,
                    name = toSave.name,
                    kind = toSave.kind.name,
                    rateHourly = toSave.rateHourly,
                    quantity = toSave.quantity,
                    active = toSave.isActive,
                ),
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return AppResult.Error(e.toMessage(), e)
        }
        // The cache is written only after the server accepts the PUT, so a failed save leaves the
        // cache unchanged.
        local.upsert(toSave)
        return AppResult.Success(toSave)
    }

    /** Fails with `product_in_use` if any station currently holds an open line
     *  of this product. */
    suspend fun delete(id: String): AppResult<Unit> {
        // Only open lines block deletion. Closed lines of this product, or stations with no
        // session, do not.
        val inUse = stations.getAll().any { station ->
            (station.session?.rentals ?: emptyList()).any { it.itemId == id && it.isOpen }
        }
        if (inUse) return AppResult.Error("product_in_use")
        // In sandbox mode the server is skipped and only the cache row is removed.
        if (!DiagSandbox.enabled) {
            try {
                api.deleteRentalItem(id)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                return AppResult.Error(e.toMessage(), e)
            }
        }
        local.delete(id)
        return AppResult.Success(Unit)
    }

    /** Units of [itemId] currently out on stations (open lines only). */
    suspend fun busyCount(itemId: String): Int = stations.getAll().sumOf { station ->
        station.session?.rentals
            ?.filter { it.itemId == itemId && it.isOpen }
            ?.sumOf { it.qty } ?: 0
    }

    private suspend fun Throwable.toMessage(): String = when (this) {
        is ClientRequestException -> {
            // A 401 is reported as "no_internet" rather than as a server error. For other 4xx
            // codes the body's detail is used when serverDetail finds one, else "server_<code>",
            // e.g. "server_404".
            if (response.status.value == 401) "no_internet"
            else serverDetail(runCatching { response.bodyAsText() }.getOrElse { "" })
                ?: "server_${response.status.value}"
        }
        is ServerResponseException -> "server_${response.status.value}"
        else -> "no_internet"
    }
}
