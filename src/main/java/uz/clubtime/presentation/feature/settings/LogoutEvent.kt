/*
 * Sealed event type; SyncNow is a data object, a singleton request with no payload.
 */
package uz.clubtime.presentation.feature.settings

sealed interface LogoutEvent {
    data object SyncNow : LogoutEvent
}
