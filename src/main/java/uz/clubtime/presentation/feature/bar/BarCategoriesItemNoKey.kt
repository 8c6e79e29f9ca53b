/*
 * Key function that returns null for any item, giving no key.
 */
package uz.clubtime.presentation.feature.bar

internal object BarCategoriesItemNoKey : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
