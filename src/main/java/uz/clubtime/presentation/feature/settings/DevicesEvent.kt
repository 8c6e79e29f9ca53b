/*
 * User actions on the devices screen, covering the take-control dialog and forgetting a device by
 * id.
 */
package uz.clubtime.presentation.feature.settings

sealed interface DevicesEvent {
    data object Load : DevicesEvent
    data object PrepareTakeControl : DevicesEvent
    data object DismissTakeControl : DevicesEvent
    data object TakeControl : DevicesEvent
    data class Forget(val deviceId: String) : DevicesEvent
    data object DismissForgetError : DevicesEvent
}
