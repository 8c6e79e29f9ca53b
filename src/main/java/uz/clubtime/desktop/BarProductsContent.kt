/*
 * Builds the bar products screen body and connects its back and product-click actions to the
 * shared back stack.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.bar.BarProductsScreen
import uz.clubtime.presentation.navigation.BarProductRoute

/**
 * Back removes the top entry only when the stack holds more than one key, so the root entry stays.
 * A product click passes a BarProductRoute with that id to push.
 */
@Composable
internal fun barProductsContent(backStack: SnapshotStateList<NavKey>): @Composable () -> Unit = {
    val onBack = remember(backStack) { { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) } }
    val onProductClick =
        remember(backStack) { { productId: String ->
            push(
                backStack,
                BarProductRoute(productId),
            )
        } }
    BarProductsScreen(onBack, onProductClick = onProductClick)
}
