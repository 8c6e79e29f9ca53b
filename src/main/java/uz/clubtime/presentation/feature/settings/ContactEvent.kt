/*
 * Load is the only event the contact ViewModel can receive.
 */
package uz.clubtime.presentation.feature.settings

sealed interface ContactEvent {
    data object Load : ContactEvent
}
