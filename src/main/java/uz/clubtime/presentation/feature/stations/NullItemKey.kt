package uz.clubtime.presentation.feature.stations

/**
 * Для любого элемента возвращает null.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, whatever item is passed in.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
