package uz.clubtime.desktop

/** Default content type for list items: always null. */
object DesktopBarStockScreenNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
