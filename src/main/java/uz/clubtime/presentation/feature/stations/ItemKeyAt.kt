package uz.clubtime.presentation.feature.stations

/**
 * Ключ элемента списка по его индексу.
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and the key function must return non-null.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
