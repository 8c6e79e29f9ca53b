/*
 * Binds the card-list route to its screen, popping one back-stack entry on back and calling push
 * with the add-card route on add.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.MyCardsScreen

/** Mening kartalarim — card list marshruti uchun nested Nav3 entry. */
internal class MyCardsEntry(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(it: MyCardsRoute) {
        Opaque {
            // With one entry left, back does nothing, keeping the root.
            MyCardsScreen(
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                onAddCard = { push(backStack, AddCardRoute) },
            )
        }
    }
}
