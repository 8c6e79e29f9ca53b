// Stand-in for androidx.navigation3 (runtime part), which is not served for desktop JVM builds.
// Only the members this program calls; written from its callers.
package androidx.navigation3.runtime

/** Marker for a destination on a back stack. */
interface NavKey

/** The key under which an entry's saved UI state is kept: the destination itself. */
fun defaultContentKey(key: Any): Any = key.toString()
