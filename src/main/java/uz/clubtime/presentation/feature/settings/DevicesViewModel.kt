/*
 * Turns device-screen events into coroutines that call the API or ControlManager and write their
 * results into DevicesState through setState. Load, TakeControl and Forget all finish with reload,
 * which replaces the device list and sets loaded. Taking control is a two-step flow:
 * PrepareTakeControl fetches the status and opens the dialog, and TakeControl closes it, claims
 * and clears the status. Failures from fetchStatus and getDevices become null or an empty list,
 * while a forgetDevice failure sets forgetFailed.
 */
package uz.clubtime.presentation.feature.settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uz.clubtime.data.remote.api.TimeClubApi
import uz.clubtime.data.sync.ControlManager
import uz.clubtime.presentation.mvi.MviViewModel

/**
 * Управление устройствами: загрузка списка, «забыть устройство» и
 * принудительный перехват ведущего ядра (диалог → claim).
 */
class DevicesViewModel(
    private val api: TimeClubApi,
    private val control: ControlManager,
) : MviViewModel<DevicesState, DevicesEvent>(DevicesState()) {

    override fun onEvent(event: DevicesEvent) {
        when (event) {
            DevicesEvent.Load -> viewModelScope.launch { reload() }

            DevicesEvent.PrepareTakeControl -> viewModelScope.launch {
                // If the status fetch fails, the dialog still opens, with takeStatus left null.
                val status = runCatching { control.fetchStatus() }.getOrNull()
                setState { it.copy(takeStatus = status, takeDialogOpen = true) }
            }

            DevicesEvent.DismissTakeControl ->
                setState { it.copy(takeDialogOpen = false, takeStatus = null) }

            DevicesEvent.TakeControl -> viewModelScope.launch {
                setState { it.copy(takeDialogOpen = false) }
                control.claim()
                // takeStatus is cleared and the list reloaded only after claim returns.
                setState { it.copy(takeStatus = null) }
                reload()
            }

            is DevicesEvent.Forget -> viewModelScope.launch {
                // Resetting the flag first keeps an error from an earlier Forget from showing
                // after a retry succeeds.
                setState { it.copy(forgetFailed = false) }
                runCatching { api.forgetDevice(event.deviceId) }
                    .onFailure { setState { s -> s.copy(forgetFailed = true) } }
                // The list reloads after success and failure alike.
                reload()
            }

            DevicesEvent.DismissForgetError ->
                setState { it.copy(forgetFailed = false) }
        }
    }

    private suspend fun reload() {
        // On any failure the list becomes empty, yet loaded is still set to true.
        val devices = runCatching { api.getDevices() }.getOrDefault(emptyList())
        setState { it.copy(devices = devices, loaded = true) }
    }
}
