// Stand-in for androidx.navigation3 (ui part), which is not served for desktop JVM builds.
// Shows the top of the back stack with the given transitions; only the parameters this program passes.
package androidx.navigation3.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.defaultContentKey

private val defaultTransition: AnimatedContentTransitionScope<*>.() -> ContentTransform = { fadeIn() togetherWith fadeOut() }

/**
 * Shows the last destination of [backStack]. A push animates with [transitionSpec], a pop (the stack
 * got shorter) with [popTransitionSpec]. [onBack] is what a back gesture would call; a desktop window
 * has none, so the callers' own back buttons and keys pop the stack. Each destination keeps its saved
 * UI state while it stays on the stack.
 */
@Composable
fun <T : Any> NavDisplay(
    backStack: List<T>,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    transitionSpec: AnimatedContentTransitionScope<*>.() -> ContentTransform = defaultTransition,
    popTransitionSpec: AnimatedContentTransitionScope<*>.() -> ContentTransform = defaultTransition,
    predictivePopTransitionSpec: AnimatedContentTransitionScope<*>.() -> ContentTransform = popTransitionSpec,
    entryProvider: (T) -> @Composable () -> Unit,
) {
    // An empty stack shows nothing here, while the real NavDisplay rejects an empty back stack.
    val top = backStack.lastOrNull() ?: return
    val depth = backStack.size
    val stateHolder = rememberSaveableStateHolder()
    // predictivePopTransitionSpec is ignored here.
    AnimatedContent(
        targetState = StackTop(top, depth),
        modifier = modifier,
        transitionSpec = {
            val popping = targetState.depth < initialState.depth
            if (popping) popTransitionSpec() else transitionSpec()
        },
        contentKey = { defaultContentKey(it.key) },
        label = "NavDisplay",
    ) { shown ->
        stateHolder.SaveableStateProvider(defaultContentKey(shown.key)) {
            entryProvider(shown.key)()
        }
    }
    // Destinations that left the stack lose their saved state.
    val kept = remember { mutableSetOf<Any>() }
    val live = backStack.map { defaultContentKey(it) }.toSet()
    (kept - live).forEach { stateHolder.removeState(it) }
    kept.clear()
    kept.addAll(live)
}

private data class StackTop<T : Any>(val key: T, val depth: Int)
