package uz.clubtime.presentation.feature.stations

/**
 * Тип содержимого элемента списка по его индексу.
 */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null result is allowed and counts as one shared content type for every item that returns
     * it.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
