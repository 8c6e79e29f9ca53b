/*
 * Exposes navigation3's defaultContentKey as a singleton (Any) -> Any function object.
 */
package uz.clubtime.presentation.navigation

import androidx.navigation3.runtime.defaultContentKey

object AppNavigationContentKey9 : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
