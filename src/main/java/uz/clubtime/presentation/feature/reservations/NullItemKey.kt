/*
 * Key function that returns null for every item, whatever its value.
 */
package uz.clubtime.presentation.feature.reservations

object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
