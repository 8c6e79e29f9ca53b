/*
 * Shows the autopay card picker for the route's plan code and promo; back pops one entry and
 * adding a card calls push with the add-card route.
 */
package uz.clubtime.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation3.runtime.NavKey
import uz.clubtime.presentation.feature.settings.AutopayCardSelectScreen

/**
 * Autopay karta tanlash — autopay cards marshruti uchun nested Nav3 entry.
 */
internal class AutopayCardsEntry(
    private val backStack: SnapshotStateList<NavKey>,
) {
    @Composable
    operator fun invoke(key: AutopayCardsRoute) {
        Opaque {
            // Pop-to-root removes from the end until one entry remains, so a four-entry stack
            // loses three and is never emptied.
            AutopayCardSelectScreen(
                pkg = key.planCode,
                promo = key.promo,
                onBack = { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
                onAddCard = { push(backStack, AddCardRoute) },
                onPopToRoot = { while (backStack.size > 1) backStack.removeAt(backStack.lastIndex) },
            )
        }
    }
}
