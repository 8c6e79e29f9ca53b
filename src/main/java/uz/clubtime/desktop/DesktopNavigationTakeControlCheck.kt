/*
 * Awaits the control manager's status, then raises the prompt flag, so observers of both states
 * see the new status before the prompt appears.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.MutableState
import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.sync.ControlManager

// Загружает статус takeControl и показывает запрос на взятие управления.
internal suspend fun DesktopNavigationTakeControlCheck(
    control: ControlManager,
    takeControlStatus: MutableState<ControlStatusDto?>,
    askTakeControl: MutableState<Boolean>,
) {
    // A null result is stored as is; if the fetch throws, the flag below stays unchanged.
    takeControlStatus.value = control.fetchStatus()
    askTakeControl.value = true
}
