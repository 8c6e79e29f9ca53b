package uz.clubtime.desktop

// Maps a list position to the content type of the item at that position.
class ItemContentTypeLookup(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any>,
) : Function1<Any?, Any?> {
    fun invoke(index: Int): Any? = contentType(items[index])

    /**
     * The boxed position is cast to Number, so a null or non-numeric argument throws instead of
     * returning null.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
}
