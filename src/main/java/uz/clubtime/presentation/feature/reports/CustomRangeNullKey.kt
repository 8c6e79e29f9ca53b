/*
 * Ignores its argument and always returns null, typed as nullable Void.
 */
package uz.clubtime.presentation.feature.reports

object CustomRangeNullKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
