package uz.clubtime.presentation.components

import kotlin.collections.ArrayDeque

/**
 * Stack of registered focus targets; [focusTopFirst] runs the action of the most recently registered one.
 */
object DeskFocusFirst {
    /**
     * Registration order decides which entry counts as the top.
     */
    private val stack = ArrayDeque<Entry>()

    class Entry(
        var action: () -> Unit,
    ) {
        var hasFocus: Boolean = false
    }

    fun register(entry: Entry) {
        stack.addLast(entry)
    }

    fun unregister(entry: Entry) {
        entry.hasFocus = false
        // Removes only this entry, wherever it sits in the stack.
        stack.remove(entry)
    }

    fun anyFocused(): Boolean = stack.any { it.hasFocus }

    /**
     * Returns false when nothing is registered, so the caller can fall back.
     */
    fun focusTopFirst(): Boolean {
        val top = stack.lastOrNull() ?: return false
        top.action()
        return true
    }
}
