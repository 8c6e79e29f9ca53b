/*
 * Closed set of inputs for the auth screen. Actions without data are singleton data objects, while
 * the name, staff-mode flag and join code carry values.
 */
package uz.clubtime.presentation.feature.auth

/**
 * Being sealed lets a when over these events be exhaustive.
 */
sealed interface AuthEvent {
    data object Begin : AuthEvent
    data object ChooseTelegram : AuthEvent
    data object ChooseGmail : AuthEvent
    data object ChooseApple : AuthEvent
    data object ReopenTelegram : AuthEvent
    data class SubmitName(val name: String) : AuthEvent
    data object Retry : AuthEvent
    data object CancelNativeLogin : AuthEvent
    data object ReturnedToForeground : AuthEvent
    data object Finish : AuthEvent
    /** Staff join flow; see also [SetJoinCode], [SubmitJoin] and [CancelJoin]. */
    data class SetStaffMode(val on: Boolean) : AuthEvent
    data class SetJoinCode(val code: String) : AuthEvent
    data object SubmitJoin : AuthEvent
    data object CancelJoin : AuthEvent
}
