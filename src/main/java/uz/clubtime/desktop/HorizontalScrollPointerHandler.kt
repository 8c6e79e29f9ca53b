/*
 * Turns pointer scroll events into horizontal scrolling of the given ScrollState. It prefers the
 * horizontal delta and falls back to the vertical one, and it launches each scroll step in the
 * supplied coroutine scope.
 */
package uz.clubtime.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sichqoncha g'ildiragi orqali chartni gorizontal siljitish.
 */
internal class HorizontalScrollPointerHandler(
    private val hScroll: ScrollState,
    private val hScope: CoroutineScope
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Scroll) {
                    // Only the first change is read, and a scroll event with no changes is
                    // skipped.
                    val change = event.changes.firstOrNull() ?: continue
                    // Sichqoncha vertikal scroll (deltaY) — gorizontalga aylantiramiz.
                    // deltaX bo'lsa (touchpad yon scroll) — to'g'ridan-to'g'ri ishlatamiz.
                    val dx = change.scrollDelta.x
                        .takeIf { it != 0f }
                        ?: change.scrollDelta.y
                    // Zero deltas and content that fits the viewport (maxValue 0) leave the event
                    // unconsumed, so other handlers still see it.
                    if (dx != 0f && hScroll.maxValue > 0) {
                        // Each delta unit moves 48 pixels, so a delta of 1 scrolls 48 px and -2
                        // scrolls back 96 px. The scroll is launched rather than awaited, which
                        // keeps this loop reading events.
                        hScope.launch { hScroll.scrollBy(dx * 48f) }
                        event.changes.forEach { it.consume() }
                    }
                }
            }
        }
    }
}
