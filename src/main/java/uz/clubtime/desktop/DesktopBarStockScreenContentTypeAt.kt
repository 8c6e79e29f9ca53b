package uz.clubtime.desktop

/** Maps a list index to the content type of the item at that index. */
class DesktopBarStockScreenContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Index must be within items; the lookup throws when out of range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
