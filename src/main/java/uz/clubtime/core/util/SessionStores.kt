package uz.clubtime.core.util

import androidx.navigation3.runtime.NavKey

/** Club-bound in-memory caches, wiped on logout and on a club switch. */
class SessionStores {
    fun clearAll() {
        TabContentCache.setActiveTop(null)
    }
}

/** Tracks the top route of the active tab. */
object TabContentCache {
    @Volatile private var top: NavKey? = null
    val activeTop: NavKey? get() = top

    fun setActiveTop(top: NavKey?) {
        this.top = top
    }
}
