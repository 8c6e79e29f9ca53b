package uz.clubtime.desktop

// Maps a list position to the key of the item at that position.
class ItemKeyLookup(
    val key: Function1<Any, Any>,
    val items: List<Any>,
) : Function1<Any?, Any?> {
    fun invoke(index: Int): Any = key(items[index])

    /**
     * The position arrives boxed; any Number is accepted and truncated to Int before indexing.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
}
