/*
 * Function object that hands any key to defaultContentKey and returns its result.
 */
package uz.clubtime.desktop

import androidx.navigation3.runtime.defaultContentKey

object DefaultContentKey14 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
