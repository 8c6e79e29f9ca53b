/*
 * Sealed set of four settings actions, so an exhaustive when over them must handle each one.
 */
package uz.clubtime.presentation.feature.settings

sealed interface SettingsEvent {
    data class SetProfile(val name: String, val clubName: String) : SettingsEvent
    data class SetAvatar(val path: String) : SettingsEvent
    data object ClearAvatar : SettingsEvent
    data object RefreshSubscription : SettingsEvent
}
