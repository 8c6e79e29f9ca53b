package uz.clubtime.desktop

import uz.clubtime.presentation.components.DeskFocusFirst

/**
 * Registry that wires desktop keyboard shortcuts into shared Compose views:
 * a LIFO stack of Escape handlers, the stations panel state and a handler
 * for Tab steps inside the open panel.
 */
object DesktopKeys {

    /**
     * Escape handler entry on the back stack.
     *
     * [enabled] marks whether this entry may currently handle Escape;
     * [action] is the callback invoked when it does.
     */
    class BackEntry {
        var enabled = false
        var action: () -> Unit = {}
    }

    /** LIFO stack of registered Escape handlers, guarded by its own monitor. */
    private val backStack = ArrayDeque<BackEntry>()

    /** Whether the stations panel is open. */
    @Volatile var stationsPanelOpen: Boolean = false

    /** Handler for Tab steps inside the open panel; null when none is set. */
    @Volatile var tabStepHandler: ((Int) -> Boolean)? = null

    /** Pushes [entry] onto the Escape stack. */
    fun registerBack(entry: BackEntry) {
        synchronized(backStack) {
            backStack.addLast(entry)
        }
    }

    /** Removes an entry added with [registerBack]. */
    fun unregisterBack(entry: BackEntry) {
        // Removal matches by object identity, since BackEntry does not override equals; only the
        // first matching occurrence goes.
        synchronized(backStack) { backStack.remove(entry) }
    }

    /**
     * Invokes the action of the topmost enabled entry.
     *
     * @return `true` if an entry handled Escape, `false` if none is enabled.
     */
    fun dispatchEscape(): Boolean {
        // The entry is picked under the lock but its action runs after release, so an action may
        // register or unregister entries without deadlocking.
        val entry = synchronized(backStack) {
            // Scanning from the newest entry means the most recently registered enabled handler
            // wins; disabled entries are skipped, not removed.
            backStack.asReversed().firstOrNull { it.enabled }
        } ?: return false
        entry.action()
        return true
    }

    /** Focus notification; currently ignored. */
    fun noteFocus(@Suppress("UNUSED_PARAMETER") gained: Boolean) { }

    /** Whether anything is focused, as tracked by [DeskFocusFirst]. */
    fun anyFocused(): Boolean = DeskFocusFirst.anyFocused()

    /**
     * Forwards a Tab step to [tabStepHandler].
     *
     * @return the handler's result, or `false` when no handler is set.
     */
    fun dispatchTabStep(delta: Int): Boolean {
        // Reading the volatile field once keeps the null check and the call on the same handler
        // even if another thread clears it.
        val h = tabStepHandler
        return if (h != null) h(delta) else false
    }
}
