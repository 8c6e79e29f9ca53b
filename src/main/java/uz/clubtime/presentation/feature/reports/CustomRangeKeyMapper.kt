/*
 * Maps a list index to that item's key through the supplied key function.
 */
package uz.clubtime.presentation.feature.reports

class CustomRangeKeyMapper<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
