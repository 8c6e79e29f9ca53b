/*
 * Maps a list index to that item's content type using the supplied lambda.
 */
package uz.clubtime.presentation.feature.expenses

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let(contentType)
}
