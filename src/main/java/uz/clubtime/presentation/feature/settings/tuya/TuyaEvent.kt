/*
 * Sealed set of actions that a `when` can match exhaustively; actions without arguments are
 * singleton objects, and the rest carry a device id, credentials or setting values.
 */
package uz.clubtime.presentation.feature.settings.tuya

sealed interface TuyaEvent {
    data object Load : TuyaEvent

    data object Recheck : TuyaEvent

    data object LoadDevices : TuyaEvent

    data class Toggle(val deviceId: String, val on: Boolean) : TuyaEvent

    /**
     * `stationId` is nullable, so an `Assign` can carry no station at all.
     */
    data class Assign(val deviceId: String, val stationId: String?) : TuyaEvent

    data object Disconnect : TuyaEvent

    data class WizInput(val accessId: String, val secret: String) : TuyaEvent

    data object WizVerify : TuyaEvent

    data object WizReset : TuyaEvent

    data class SetLanMode(val mode: String) : TuyaEvent

    data class SetAutoOff(val on: Boolean) : TuyaEvent
}
