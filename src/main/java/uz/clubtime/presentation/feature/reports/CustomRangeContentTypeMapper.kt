/*
 * Turns a per-item content-type function into an index lookup over the given list.
 */
package uz.clubtime.presentation.feature.reports

class CustomRangeContentTypeMapper<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
