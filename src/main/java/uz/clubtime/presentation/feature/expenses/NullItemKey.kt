/*
 * A key function that ignores its argument and always returns null.
 */
package uz.clubtime.presentation.feature.expenses

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
