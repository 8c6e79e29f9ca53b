/*
 * Devices screen state: device rows, a loaded flag, a forget-failure flag, and the take-control
 * status and dialog visibility.
 */
package uz.clubtime.presentation.feature.settings

import uz.clubtime.data.remote.dto.ControlStatusDto
import uz.clubtime.data.remote.dto.DeviceRowDto

data class DevicesState(
    val devices: List<DeviceRowDto> = emptyList(),
    val loaded: Boolean = false,
    val forgetFailed: Boolean = false,
    /** "Boshqaruvni olish" holati. */
    val takeStatus: ControlStatusDto? = null,
    val takeDialogOpen: Boolean = false,
)
