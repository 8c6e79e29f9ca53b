/*
 * Turns a per-item content type function into an index lookup; out-of-range indexes throw.
 */
package uz.clubtime.presentation.feature.reservations

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
