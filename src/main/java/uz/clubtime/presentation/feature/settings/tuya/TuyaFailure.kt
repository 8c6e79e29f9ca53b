/*
 * Three failure kinds for exhaustive matching; only `Tuya` carries a `detail` string.
 */
package uz.clubtime.presentation.feature.settings.tuya

sealed interface TuyaFailure {
    data object NeedLogin : TuyaFailure

    data object ServerUnreachable : TuyaFailure

    data class Tuya(val detail: String) : TuyaFailure
}
