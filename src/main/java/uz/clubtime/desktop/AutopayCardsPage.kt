/*
 * Shows the autopay card selection screen inside OpaquePage, for the plan code and promo carried
 * by the route key. Back removes one entry, adding a card hands AddCardRoute to push, and a
 * finished payment unwinds the stack.
 */
package uz.clubtime.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.AutopayCardSelectScreen
import uz.clubtime.presentation.navigation.AddCardRoute
import uz.clubtime.presentation.navigation.AutopayCardsRoute

class AutopayCardsPage(private val backStack: SnapshotStateList<NavKey>) {

    @Composable
    operator fun invoke(key: AutopayCardsRoute) {
        OpaquePage {
            AutopayCardSelectScreen(
                planCode = key.planCode,
                promo = key.promo,
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                onAddCard = { push(backStack, AddCardRoute) },
                onPaid = {
                    // Pop everything back to the root screen.
                    while (backStack.size > 1) {
                        // Stops at size 1 so the root entry survives: with four entries, this
                        // removes three.
                        backStack.removeAt(backStack.lastIndex)
                    }
                },
            )
        }
    }
}
