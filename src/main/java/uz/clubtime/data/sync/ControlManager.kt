package uz.clubtime.data.sync

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.data.local.OutboxDataSource
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.remote.dto.ControlStatusDto

/**
 * Event keys shared by the sync code and stored as plain strings.
 */
const val CONTROL_LOST = "control_lost"
const val SESSION_REVOKED = "session_revoked"
const val CONTROL_CLAIM_REQUESTED = "control_claim_requested"

/**
 * Single-writer lock per club: one device (the controller) writes, the others only read.
 * The server holds the lock; this class mirrors it in [state] and in `prefs.isController`.
 */
class ControlManager(
    private val api: TimeClubApi,
    private val prefs: AppPreferences,
    private val outbox: OutboxDataSource,
) {
    private val _state = MutableStateFlow(ControlState())
    val state: StateFlow<ControlState> = _state.asStateFlow()

    /** Emits each time a write is refused, so the UI can show the observer sheet. */
    private val _blocked = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val blocked: SharedFlow<Unit> = _blocked.asSharedFlow()

    /** Progress of a running [claim]; null when none runs. */
    private val _claimProgress = MutableStateFlow<ClaimProgress?>(null)
    val claimProgress: StateFlow<ClaimProgress?> = _claimProgress.asStateFlow()
    @Volatile private var claimCancelled = false

    /** True when this device may write; otherwise signals [blocked] and returns false. */
    fun allowWrite(): Boolean {
        if (_state.value.isController) return true
        _blocked.tryEmit(Unit)
        return false
    }

    /** The server's view of the lock; also updates [state]. Null when the server can't be reached. */
    suspend fun fetchStatus(): ControlStatusDto? =
        runCatching { api.getControlStatus() }.onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.also(::apply)

    /** Mirrors the server's lock status into [state] and prefs. */
    internal fun apply(dto: ControlStatusDto) {
        _state.value = ControlState(
            isController = dto.isMe,
            controllerName = if (dto.isMe) null else dto.deviceName,
            // Another install on this same machine holds the lock.
            staleSelf = !dto.isMe && dto.deviceName != null && dto.deviceName == prefs.deviceName,
        )
        prefs.isController = dto.isMe
    }

    /** The server refused a write with [CONTROL_LOST]: this device is an observer now. */
    internal fun lost() {
        _state.value = _state.value.copy(isController = false)
        prefs.isController = false
    }

    /**
     * Asks the controller for the lock and waits until the server hands it over (it does once the
     * claim has waited long enough or the controller went idle), or until [cancelClaim].
     */
    suspend fun claim() {
        claimCancelled = false
        val status = runCatching { api.claimControl() }.getOrElse { e ->
            if (e is CancellationException) throw e
            _claimProgress.value = ClaimProgress(error = e.message ?: "network")
            return
        }
        apply(status)
        var waited = 0
        while (!_state.value.isController && !claimCancelled && waited < CLAIM_TIMEOUT_S) {
            _claimProgress.value = ClaimProgress(waitSec = waited)
            if (takeControl().isSuccess) break
            delay(1_000)
            waited++
        }
        _claimProgress.value = when {
            claimCancelled -> null
            _state.value.isController -> ClaimProgress(waitSec = waited, done = true)
            else -> ClaimProgress(waitSec = waited, error = "timeout")
        }
    }

    suspend fun cancelClaim() {
        claimCancelled = true
        _claimProgress.value = null
        runCatching { api.cancelClaim() }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Takes the lock now; without [force] the server refuses (`control_busy`) while the controller
     * is active. Fails with the server's detail code or the network error.
     */
    suspend fun takeControl(force: Boolean = false): Result<Unit> = try {
        val dto = api.takeControl(force, outbox.count().toInt())
        apply(dto)
        if (dto.isMe) Result.success(Unit) else Result.failure(IllegalStateException("control_busy"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(IllegalStateException(serverDetail(e.response.bodyAsText()) ?: "http_${e.response.status.value}", e))
    } catch (e: Exception) {
        Result.failure(e)
    }

    private companion object {
        const val CLAIM_TIMEOUT_S = 120
    }
}
