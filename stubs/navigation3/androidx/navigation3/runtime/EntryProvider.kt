// Stand-in for androidx.navigation3 (runtime part), which is not served for desktop JVM builds.
// Only the members this program calls; written from its callers.
package androidx.navigation3.runtime

import androidx.compose.runtime.Composable
import kotlin.reflect.KClass

/** Collects, per destination class, the content that shows it. */
class EntryProviderScope<T : Any> {
    @PublishedApi
    internal val entries = LinkedHashMap<KClass<*>, @Composable (T) -> Unit>()

    @PublishedApi
    internal fun add(type: KClass<*>, content: @Composable (T) -> Unit) {
        require(type !in entries) { "An entry for ${type.simpleName} is already registered" }
        entries[type] = content
    }

    internal fun contentFor(key: T): @Composable () -> Unit {
        val content = entries[key::class]
            ?: error("No entry registered for ${key::class.simpleName}")
        return { content(key) }
    }
}

/** Registers the content shown for destinations of type [K]. */
inline fun <reified K : NavKey> EntryProviderScope<NavKey>.entry(noinline content: @Composable (K) -> Unit) {
    add(K::class) { key -> content(key as K) }
}

/** Builds the function that turns a destination into the content that shows it. */
fun <T : Any> entryProvider(builder: EntryProviderScope<T>.() -> Unit): (T) -> @Composable () -> Unit {
    val scope = EntryProviderScope<T>().apply(builder)
    // Returns bare content, not a NavEntry as androidx.navigation3 does.
    return { key -> scope.contentFor(key) }
}
