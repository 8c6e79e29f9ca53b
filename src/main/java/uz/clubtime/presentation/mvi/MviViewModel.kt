package uz.clubtime.presentation.mvi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import uz.clubtime.core.util.AppResult

/**
 * Base MVI ViewModel: a single [state], a one-shot [events] channel, and [onEvent].
 *
 * Helpers cut the copy-paste out of subclasses:
 *  - [setState] replaces the state with the reducer's result;
 *  - [collectWhileObserved] collects a background flow only while the UI shows the
 *    screen, pausing after [stopTimeoutMs] of no observers;
 *  - [notify] / [notifyIfFailed] show a result as a [UserMessage].
 */
abstract class MviViewModel<S, E>(
    initialState: S,
) : ViewModel() {

    private val _state = MutableStateFlow(initialState)
    val state: StateFlow<S> = _state.asStateFlow()

    /**
     * Buffered so messages sent while no one is collecting wait for the next collector;
     * receiveAsFlow hands each message to a single collector only.
     */
    private val _events = Channel<UserMessage>(Channel.BUFFERED)
    val events: Flow<UserMessage> = _events.receiveAsFlow()

    /** Current state snapshot. */
    protected val current: S get() = _state.value

    /** Immutably mutate the state. Lambda receives the current snapshot (as receiver and as `it`). */
    fun setState(reducer: S.(S) -> S) {
        // update retries the reducer if another thread changed the state first, so the reducer
        // must be free of side effects.
        _state.update { it.reducer(it) }
    }

    /**
     * Collects this flow for as long as the UI is observing [state], but pauses it
     * once there have been no observers for [stopTimeoutMs] (default 5 s).
     * The collection restarts automatically on the next observe.
     */
    protected fun <T> Flow<T>.collectWhileObserved(
        stopTimeoutMs: Long = DEFAULT_STOP_TIMEOUT_MS,
        block: suspend (T) -> Unit,
    ) {
        viewModelScope.launch {
            // The shown state's subscriber count drives this collection, so the flow runs only
            // while someone collects state; after the last one leaves, the upstream keeps running
            // for stopTimeoutMs before it is cancelled, so a quick re-subscribe (such as a
            // rotation) never restarts it.
            _state.subscriptionCount
                .map { it > 0 }
                .distinctUntilChanged()
                .transformLatest { active ->
                    if (active) emit(true)
                    else { delay(stopTimeoutMs); emit(false) }
                }
                .distinctUntilChanged()
                .collectLatest { active ->
                    if (active) collect { value -> block(value) }
                }
        }
    }

    /** Emit a one-shot user message. */
    fun notify(message: UserMessage) {
        // trySend never suspends; if the buffer is full the message is dropped and the failure
        // result is ignored.
        _events.trySend(message)
    }

    /** Emit [success] when the result is Success, otherwise [failure]. */
    fun notify(result: AppResult<*>, success: UserMessage, failure: UserMessage = UserMessage.ERROR_GENERIC) {
        // An observer-mode refusal shows neither message.
        if (result.isBlockedByObserverMode()) return
        notify(if (result is AppResult.Success) success else failure)
    }

    /** Emit a failure message only for non-success results. */
    protected fun notifyIfFailed(result: AppResult<*>, failure: UserMessage = UserMessage.ERROR_GENERIC) {
        if (result !is AppResult.Success && !result.isBlockedByObserverMode()) notify(failure)
    }

    abstract fun onEvent(event: E)

    private companion object {
        const val DEFAULT_STOP_TIMEOUT_MS = 5_000L
    }
}
