/*
 * Keeps an in-memory list of server reservations, sorted by start time, and exposes it with
 * loading and last-error flags as StateFlows. refresh replaces the whole list with everything from
 * a day before the server clock onward. add, update, cancel and setStatus send one change and
 * merge the server's returned copy into the list by id. Every network call goes through call,
 * which turns failures into an AppResult.Error with a short code and records that code in
 * lastError. start ties refreshes to sync pulls through RefreshCollector, close stops that, and
 * reset also clears the list so that loadOnce fetches again.
 */
package uz.clubtime.data.reservations

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import uz.clubtime.core.util.AppResult
import uz.clubtime.core.util.ServerClock
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.ReservationDto
import uz.clubtime.data.remote.dto.ReservationRequestDto
import uz.clubtime.data.sync.SyncStatus
import uz.clubtime.data.sync.serverDetail
import uz.clubtime.domain.model.ReservationDraft
import uz.clubtime.domain.model.Reservation
import uz.clubtime.domain.model.ReservationStatus

/**
 * A blank phone becomes null and epoch seconds become Instants. A createdAt of zero or less falls
 * back to startsAt, so createdAt 0 with startsAt 3600 gives createdAt 3600.
 */
fun ReservationDto.toDomain(): Reservation = Reservation(
    id = id,
    stationId = stationId,
    customerName = customerName,
    phone = phone?.takeIf { it.isNotBlank() },
    note = note,
    startsAt = Instant.fromEpochSeconds(startsAt),
    durationMin = durationMin,
    status = ReservationStatus.fromWire(status),
    sessionId = sessionId,
    createdAt = Instant.fromEpochSeconds(if (createdAt > 0) createdAt else startsAt),
)

/**
 * Server-backed reservations: no local table, the list is held in memory, sorted by start time.
 * Errors come back as short codes: "no_internet", the server's detail, or "server_<code>".
 */
class ReservationRepository(
    private val api: TimeClubApi,
    private val status: SyncStatus,
    private val scope: CoroutineScope,
) {
    // The list is only ever replaced whole, never mutated, so each change emits a new sorted list.
    private val _items = MutableStateFlow<List<Reservation>>(emptyList())
    val items: StateFlow<List<Reservation>> = _items.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private var job: Job? = null
    private var loaded = false

    /** Refreshes after every sync pull. */
    fun start() {
        if (job?.isActive == true) return
        // The collector runs in the injected scope, so it lives until close cancels it or the
        // scope ends.
        job = scope.launch { status.pulled.collect(RefreshCollector(scope, this@ReservationRepository)) }
    }

    /** First load only; later calls do nothing until [reset]. */
    suspend fun loadOnce() {
        if (!loaded) refresh(force = true)
    }

    /** Reloads the upcoming reservations; without [force] a load already running is not repeated. */
    suspend fun refresh(force: Boolean = false): AppResult<Unit> {
        // An unforced call while a load runs reports Success at once, without waiting for that
        // load.
        if (!force && _loading.value) return AppResult.Success(Unit)
        _loading.value = true
        return try {
            call {
                // The window starts LOOKBACK_S (86400 s) before server time, so a booking that
                // began 23 hours ago is still listed.
                val from = ServerClock.now().epochSeconds - LOOKBACK_S
                val list = api.getReservations(from = from).map { it.toDomain() }
                _items.value = list.sortedWith(StartsAtComparator())
                // loaded is set only after a successful fetch, so a failed first load lets
                // loadOnce try again.
                loaded = true
                _lastError.value = null
            }
        } finally {
            // finally clears the flag even when call rethrows cancellation.
            _loading.value = false
        }
    }

    // The server's returned reservation is merged, not the draft, so server-assigned fields appear
    // in the list.
    suspend fun add(draft: ReservationDraft): AppResult<Reservation> =
        call { api.createReservation(draft.toRequest()).toDomain().also(::put) }

    suspend fun create(draft: ReservationDraft): AppResult<Reservation> = add(draft)

    suspend fun update(id: String, draft: ReservationDraft): AppResult<Reservation> =
        call { api.updateReservation(id, draft.toRequest()).toDomain().also(::put) }

    // The server's returned copy replaces the entry, and nothing is removed from the list.
    suspend fun cancel(id: String): AppResult<Unit> = call { put(api.cancelReservation(id).toDomain()) }

    suspend fun setStatus(id: String, status: ReservationStatus): AppResult<Unit> =
        call { put(api.setReservationStatus(id, status.name).toDomain()) }

    /** A page of reservations starting in [from, to), newest first as the server sends them. */
    suspend fun history(from: Instant, to: Instant, limit: Int, offset: Int): AppResult<List<Reservation>> =
        call { api.getReservations(from.epochSeconds, to.epochSeconds, limit, offset).map { it.toDomain() } }

    /** Stops the refresh trigger (club switch). */
    fun close() {
        job?.cancel()
        job = null
    }

    /** Forgets everything (logout). */
    fun reset() {
        close()
        loaded = false
        _items.value = emptyList()
        _lastError.value = null
    }

    private fun put(r: Reservation) {
        // Drops any entry with the same id, appends the new one and re-sorts. An edit that moves
        // startsAt therefore lands in its new place, and ids never repeat.
        _items.value = (_items.value.filterNot { it.id == r.id } + r).sortedWith(StartsAtComparator())
    }

    private suspend fun <T> call(block: suspend () -> T): AppResult<T> = try {
        AppResult.Success(block())
    } catch (e: Exception) {
        // On the JVM this is the type coroutine cancellation throws, so cancellation propagates
        // instead of becoming an error result.
        if (e is CancellationException) throw e
        fail(e)
    }

    private suspend fun fail(e: Exception): AppResult.Error {
        // A 4xx uses the server's detail from the body, falling back to server_<status>, so a 409
        // without a detail gives server_409. A 5xx gives server_<status>, and any other exception
        // is reported as no_internet.
        val msg = when (e) {
            is ClientRequestException ->
                serverDetail(runCatching { e.response.bodyAsText() }.getOrElse { "" }) ?: "server_${e.response.status.value}"
            is ServerResponseException -> "server_${e.response.status.value}"
            else -> "no_internet"
        }
        _lastError.value = msg
        return AppResult.Error(msg, e)
    }

    private fun ReservationDraft.toRequest() = ReservationRequestDto(
        stationId = stationId, customerName = customerName, startsAt = startsAt.epochSeconds,
        durationMin = durationMin, phone = phone, note = note,
    )

    private companion object {
        /** Reservations that started up to a day ago still show (arrivals, no-shows). */
        const val LOOKBACK_S = 24 * 3600L
    }
}
