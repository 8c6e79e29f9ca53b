/*
 * Looks up the item at an index and returns its content type.
 */
package uz.clubtime.presentation.feature.bar

internal class BarCategoriesItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
