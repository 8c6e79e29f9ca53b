/*
 * Member removal is keyed by id and invite revocation by code; the other events carry no payload.
 */
package uz.clubtime.presentation.feature.settings

// Staff invite list + invite/revoke + remove member.
sealed interface StaffEvent {
    data object Load : StaffEvent
    data object Invite : StaffEvent
    data class Remove(val id: String) : StaffEvent
    data class Revoke(val code: String) : StaffEvent
    data object DismissError : StaffEvent
}
