/*
 * Closed set of shift actions: start, request, confirm or cancel the end, and dismiss the warning,
 * cart warning or summary.
 */
package uz.clubtime.presentation.feature.shift

sealed interface ShiftEvent {
    data object Start : ShiftEvent
    data object RequestEnd : ShiftEvent
    data object ConfirmEnd : ShiftEvent
    data object CancelEnd : ShiftEvent
    data object DismissWarning : ShiftEvent
    data object DismissCartWarning : ShiftEvent
    /** Закрыть сводку смены. */
    data object DismissSummary : ShiftEvent
}
