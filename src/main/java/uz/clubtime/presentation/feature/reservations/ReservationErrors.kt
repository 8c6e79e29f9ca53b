/*
 * Constant string keys that name kinds of reservation form errors.
 */
package uz.clubtime.presentation.feature.reservations

object ReservationErrors {
    const val NAME = "name"
    const val PAST = "past"
    const val TOO_FAR = "too_far"
    const val DURATION = "duration"
    const val CLASH = "clash"
}
