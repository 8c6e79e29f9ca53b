/*
 * Reusable singleton function that returns null for any argument it receives.
 */
package uz.clubtime.presentation.feature.reservations

object NullContentType : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
