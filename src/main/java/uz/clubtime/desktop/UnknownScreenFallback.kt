/*
 * Never returns: each call throws IllegalStateException whose message includes the key, even when
 * it is null.
 */
package uz.clubtime.desktop

object UnknownScreenFallback : (Any?) -> Nothing {
    override fun invoke(key: Any?): Nothing =
        error("Unknown screen $key")
}
