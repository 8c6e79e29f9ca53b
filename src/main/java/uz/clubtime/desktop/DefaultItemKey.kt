package uz.clubtime.desktop

// Supplies no key for any item.
object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * Returning null leaves the list to fall back on position as identity.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
